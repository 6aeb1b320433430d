/*
 * Callbacks for the results of remote sync work: received worker tasks, received workers with
 * profiles and lots, and the count of uploaded roasts.
 */
package org.pelviria.roastingintelligence.listener;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.WorkerTask;

public interface CsarDataListener {
	public void tasksReceived(Collection<WorkerTask> tasks);

	public void dataReceived(
			Collection<String> workers,
			Collection<Profile> profiles,
			Collection<Lot> lots);

	public void roastsUploaded(int count);
}
