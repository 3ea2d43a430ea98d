package com.norvanix.media;

/**
 * Something that can process binary media data.
 * Adds additional information about resource usage and utilization.
 *
 */
public interface MediaResource {
    
    /**
     * The id of the resource
     * @return id of the resource
     */
    long getId();
    
    /**
     * Human readable name of the resource
     * @return name of the resource
     */
    String getName();
    
    /**
     * Amount of data processed by the resource
     * @return amount of processed data
     */
    long getProcessedDataSize();
    
    /**
     * Type of the resource
     * @return resource type
     */
    ResourceType getResourceType();
    
    /**
     * This counting data size event
     * @param buffer encoded data buffer
     */
    default void encodedDataSize(byte[] buffer) {}
    
    /**
     * This counting data size event
     * @param buffer binary data buffer
     */
    default void decodedDataSize(byte[] buffer) {}
    
    /**
     * This counting data size event
     * @param buffer binary data buffer
     */
    default void processedDataSize(byte[] buffer) {}
    
    /**
     * This counting data size event
     * @param buffer binary data buffer (i.e. YUV)
     */
    default void processedDataSize(byte[][] buffer) {}
    
    /**
     * This counting data size event
     * @param array array to calculate data size
     */
    default void processedDataSize(float[] array) {}
    
    /**
     * Return average processing time of the resource
     * @return average data processing time
     */
    int getAverageProcessingTime();
}
