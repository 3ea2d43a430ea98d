/*
 * Keeps a list of Observer callbacks and a changed flag. A subclass calls setChanged, and then
 * notifyObservers passes its argument to each registered observer and clears the flag. All list
 * and flag access is synchronized on the instance.
 */
package app.util;

import java.util.Vector;

public class Subject {

	private boolean		changed		= false;
	private Vector	observers	= new Vector();


	public synchronized void addObserver(Observer obs) {
		if (obs == null) {
			throw new NullPointerException();
		}
		if (!observers.contains(obs)) {
			observers.addElement(obs);
		}
	}


	public synchronized void removeObserver(Observer obs) {
		observers.removeElement(obs);
	}


	public void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * Notifies the observers.
	 *
	 * @param arg The argument.
	 */
	public void notifyObservers(Object arg) {
		Object[] arrLocal;

		synchronized (this) {
			// Without an earlier setChanged, notifyObservers returns without calling any observer.
			if (!changed) {
				return;
			}
			arrLocal = new Object[observers.size()];
			observers.copyInto(arrLocal);
			clearChanged();
		}

		// Observers run outside the lock on a snapshot, newest registered first.
		for (int i = arrLocal.length - 1; i >= 0; i--) {
			((Observer) arrLocal[i]).update(this, arg);
		}
	}


	public synchronized void clearObservers() {
		observers.removeAllElements();
	}


	protected synchronized void setChanged() {
		changed = true;
	}


	protected synchronized void clearChanged() {
		changed = false;
	}


	public synchronized boolean hasChanged() {
		return changed;
	}


	public synchronized int countObservers() {
		return observers.size();
	}


}
