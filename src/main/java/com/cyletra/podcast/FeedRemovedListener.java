/*
 * Declares a marker interface with no methods.
 */
package com.cyletra.podcast;

public interface FeedRemovedListener
{
}
