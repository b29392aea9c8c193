package com.velnozo.dolphindict.event;

/**
 * Posted after a login. Carries no data; only its type matters.
 */
public final class LoginEvent {
}
