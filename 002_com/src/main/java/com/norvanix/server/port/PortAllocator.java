package com.norvanix.server.port;

/**
 * <p>The port allocator interface which should be implemented by classes which
 * wants to be port allocators</p>
 * 
 * <p>Port allocator should
 * <ul>
 *   <li>search and allocate new port uses allocate method</li>
 *   <li>return port to pool by using release method</li>
 * </ul>
 * </p>
 */
public interface PortAllocator {
	
    /**
     * <p>Search and allocate port is free</p>
     * 
     * @return number of port which has been allocated
     * 
     * @throws PortAllocationException if no port could be allocated
     */
    int allocate() throws PortAllocationException;
    
    /**
     * <p>Returns allocated port to pool</p>
     * 
     * @param portNum port which should be freed
     */
    void release(int portNum);
    
    /**
     * <p>Returns count of free ports</p>
     * 
     * @return count of free ports
     */
    int getAvailableCount();
    
    /**
     * <p>Returns count of allocated ports</p>
     * 
     * @return count of allocated ports
     */
    int getUsedCount();
    
    /**
     * <p>Returns size of pool with ports</p>
     * 
     * @return size of pool with ports
     */    
    int getTotalCount();
}
