package app.util;

/**
 * An observer.
 */
public interface Observer {

	/**
	 * Notifies the observer.
	 * 
	 * @param subject The subject.
	 * @param data The data.
	 */
	void update(Subject subject, Object data);
}
