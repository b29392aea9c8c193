package com.velnozo.dolphindict.event;

/**
 * Posted after a plan is joined or quit. Carries no data; only its type matters.
 */
public final class JoinedStateChanged {
}
