package com.norvanix.media.mixer.stream;

/**
 * Interface for {@link InputStream} that can setup sync timer.
 * Sync timer used for item ordering when time comes.
 */
public interface TimedData<T> {
    /**
     * Payload carried by this item.
     */
    T getData();

    /**
     * Overwritten by BaseStream.add with the adjusted, unique map key.
     */
    void setSyncTime(long time);

    long getSyncTime();

    String getName();

    default String getTag() {
        return null;
    }
}
