import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Rectangle entries recycled through a shared pool.
 */
public final class ObjectPool {
	int left, top, right, bottom;
	
	private static int createdCount = 0;
	
	boolean selected = false;
	
	static Stack pool = new Stack();
	
	private ObjectPool(int cr, int rj, int cj, int mr, int mc, int distanceRank) {
		try {
			this.left = cr;
			
			this.top = rj;
			
			this.right = mr;
			
			this.bottom = mc;
		} catch (IllegalStateException ise) {
			App.logError(ise);
		}
	}
	
	/**
	 * Takes an entry from the pool (or creates one), fills it and adds it to ret.
	 */
	static final synchronized ObjectPool obtain(Vector ret, int cr, int rj, int cj, int mr, int mc, int distanceRank) {
		ObjectPool entry;
		
		// Entries are recycled; createdCount counts only newly built ones.
		if (pool.empty()) {
			entry = new ObjectPool(cr, rj, cj, mr, mc, distanceRank);
			createdCount++;
		} else {
			(entry = (ObjectPool) pool.pop()).left = cr;
			entry.top = rj;
			entry.right = mr;
			entry.bottom = mc;			 
		}
		
		ret.addElement(entry);
		
		return entry; 
	}
	
	/**
	 * Returns all entries of clean to the pool and empties it.
	 */
	static final synchronized void release(Vector clean) {
		// Entries handed back here may be returned by the next obtain, so the caller must stop
		// using them.
		for (Enumeration usedEntries = clean.elements(); usedEntries.hasMoreElements(); ) pool.push(usedEntries.nextElement());
		
		clean.removeAllElements();
	}
}
