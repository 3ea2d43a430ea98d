/*
 * Base for listeners that are told when publishing and subscribing sessions start and stop;
 * subclasses implement the four callbacks, and each callback receives the Stream involved. The
 * protected process and stream fields are for subclasses to fill. Nothing here assigns them, so
 * the getters return null until a subclass sets them.
 */
package com.norvanix.server.commons.rmi.data.impl;

public abstract class SessionDebugListener
{
    protected Process publisherProcess;
    protected Process subscriberProcess;
    protected Stream publisherStream;
    protected Stream subscriberStream;


    public abstract void onPublishedSessionStarted(final Stream session);
    public abstract void onSubscribedSessionStarted(final Stream session);

    public abstract void onPublishedSessionStopped(final Stream session);
    public abstract void onSubscribedSessionStopped(final Stream session);

    public Process getPublisherProcess()
    {
        return publisherProcess;
    }

    public Process getSubscriberProcess()
    {
        return subscriberProcess;
    }

    public Stream getPublisherStream()
    {
        return publisherStream;
    }

    public Stream getSubscriberStream()
    {
        return subscriberStream;
    }
}
