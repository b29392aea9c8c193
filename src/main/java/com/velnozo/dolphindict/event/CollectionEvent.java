/*
 * An empty class whose instances carry no data, so only its type distinguishes it.
 */
package com.velnozo.dolphindict.event;

public final class CollectionEvent {
}
