/*
 * Holds one process-wide map of publications keyed by stream name and hands out integer indexes.
 * publish creates or reuses a Publication and starts it. subscribe and unsubscribe hand a promise
 * to the client and act on the publication only when the client resolves the actual stream name,
 * writing status responses on the given flow writer. publish failures, unpublish and unsubscribe
 * each remove a publication once it is neither published nor listened to.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.flow.FlowWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton producer of streams, think of it like a pool
 */
public class StreamRegistry {
    private static Logger logger = LoggerFactory.getLogger("Streams");

    private static final StreamRegistry instance = new StreamRegistry();
    /**
     * Indexes handed out by nextIndex and not yet passed to destroyIndex.
     */
    private List<Integer> indexes = new ArrayList<Integer>();
    /**
     * A concurrent map, so lookups and putIfAbsent need no instance lock.
     */
    private final ConcurrentHashMap<String, Publication> publications = new ConcurrentHashMap<String, Publication>();
    Integer index = 0;

    private StreamRegistry() {
    }

    public static StreamRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the value after incrementing, so the first call yields 1; index and indexes are
     * guarded by the instance lock.
     */
    public synchronized Integer nextIndex() {
        Integer nextIndex = index;
        index = index + 1;
        if (logger.isDebugEnabled()) {
            logger.debug("create index: " + index);
        }
        indexes.add(index);
        return index;
    }

    public Publication getPublication(String name) {
        return publications.get(name);
    }

    /**
     * A new Publication is built on every call, but putIfAbsent keeps the first one stored, so
     * concurrent publishers of one name share a single instance.
     */
    private Publication createPublication(String name) {
        if (logger.isDebugEnabled()) {
            logger.debug("createPublication name: " + name);
        }
        Publication publication = new Publication(name);
        Publication previousPublication = publications.putIfAbsent(name,
                publication);
        return previousPublication != null ? previousPublication : publication;
    }

    public Publication publish(String name, RtmfpClient peer) throws Exception {
        // Publishes with id 0 and no flow writer for status replies.
        return publish(peer, 0, name, null);
    }

    public Publication publish(RtmfpClient peer, int publishId, String name,
            FlowWriter flowWriter) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("publish peer: " + peer + " id: " + publishId
                    + " name: " + name);
        }
        Publication publication = createPublication(name);
        try {
            publication.start(peer, publishId, flowWriter);
        } catch (Exception e) {
            // A failed start removes the publication only if no one else publishes or listens to
            // it, so it does not remove a stream that others are using. The exception is then
            // rethrown.
            if (!publication.isPublished()
                    && publication.getListeners().size() == 0) {
                destroyPublication(publication);
            }
            throw e;
        }
        return publication;
    }

    public void unpublish(String name) {
        logger.info("unpublish name: " + name);
        Publication publication = publications.get(name);
        if (publication == null) {
            logger.debug("The stream '" + name
                    + "' doesn't exist, unpublish useless");
            return;
        }

        if (!publication.isPublished()) {
            logger.warn("The stream '" + name + "' already unpublished");
            return;
        }
        FlowWriter flowWriter = publication.getFlowWriter();
        if (flowWriter != null) {
            // The status reply and close are sent before stop; the publication then stays
            // registered while listeners remain.
            flowWriter.writeStatusResponse("Unpublish.Success", name + " is now unpublished");
            flowWriter.close();
        }
        publication.stop();

        if (!publication.isPublished()
                && publication.getListeners().size() == 0) {
            destroyPublication(publication);
        }
    }

    public boolean subscribe(final RtmfpClient peer,
            final int streamWriterId, final String name, final FlowWriter flowWriter, double streamStart) {
        logger.info("subscribe name: " + name);
        // The outcome arrives later through one of the callbacks, so the method returns true
        // whatever happens. Each callback closes the flow writer.
        peer.onSubscribe(new IStreamPromise() {
            public int getId() {
                return streamWriterId;
            }

            public String getName() {
                return name;
            }

            public void created(String actualStreamName) {
                Publication publication;
                // A null resolved name means the requested name is used.
                if (actualStreamName != null) {
                    publication = publications.get(actualStreamName);
                } else {
                    publication = publications.get(name);
                }
                if (publication == null) {
                    flowWriter.writeStatusResponse("Play.StreamNotFound", "Stream not found - " + actualStreamName);
                    logger.info("Stream not found - " + (actualStreamName != null ? actualStreamName : name));
                } else {
                    publication.addListener(peer, streamWriterId, flowWriter);
                    flowWriter.writeStatusResponse("Play.Reset", "Playing and resetting " + actualStreamName);
                    flowWriter.writeStatusResponse("Play.Start", "Started playing " + actualStreamName);
                }
                flowWriter.close();
            }

            public void notFound() {
                flowWriter.writeStatusResponse("Play.StreamNotFound", "Stream not found - " + name);
                logger.info("Stream not found - " + name);
                flowWriter.close();
            }

            public void failed() {
                flowWriter.writeStatusResponse("Play.Failed", "Not authorized to play " + name);
                flowWriter.close();
            }
        });

        return true;
    }

    public void unsubscribe(final RtmfpClient peer, final int streamWriterId, final String name) {
        logger.info("unsubscribe name: " + name);
        // For unsubscribe, only created acts; notFound and failed do nothing.
        peer.onUnsubscribe(new IStreamPromise() {
            public int getId() {
                return streamWriterId;
            }

            public String getName() {
                return name;
            }

            public void created(String actualStreamName) {
                Publication publication;
                if (actualStreamName != null) {
                    publication = publications.get(actualStreamName);
                } else {
                    publication = publications.get(name);
                }
                if (publication == null) {
                    logger.info("The stream '" + actualStreamName + "' doesn't exists, unsubscribe useless");
                    return;
                }
                publication.removeListener(streamWriterId);
                // Removing the last listener of an unpublished stream removes the stream.
                if (!publication.isPublished()
                        && publication.getListeners().size() == 0) {
                    destroyPublication(publication);
                }
            }

            public void notFound() {

            }

            public void failed() {

            }
        });
    }

    void destroyPublication(Publication publication) {
        logger.info("destroyPublication name " + publication.getName());
        // The Publication is destroyed before its map entry is removed by name.
        publication.destroy();
        publications.remove(publication.getName());
    }

    public synchronized void destroyIndex(Integer id) {
        if (logger.isDebugEnabled()) {
            logger.debug("destroy index: " + id);
        }
        // An Integer argument selects List.remove(Object), so the first equal value is removed,
        // not the element at that position.
        indexes.remove(id);
    }

    public Publication findPublicationByIndex(int id) {
        if (logger.isDebugEnabled()) {
            logger.debug("findPublicationByIndex index: " + id);
        }
        // Scans every publication and returns the first whose publisher id matches, or null.
        for (Publication p : publications.values()) {
            if (p.getPublisherId() == id) {
                return p;
            }
        }
        return null;
    }

    public Publication findPublicationByStreamName(String name) {
        if (logger.isDebugEnabled()) {
            logger.debug("findPublicationByStreamName: " + name);
        }
        return publications.get(name);
    }

}
