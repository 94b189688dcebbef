import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Rectangle entries recycled through a shared pool.
 */
public final class Move {
	int x, y, destX, destY;
	
	private static int createdCount = 0;
	
	boolean enabled = false;
	
	static Stack pool = new Stack();
	
	private Move(int cr, int rj, int cj, int mr, int mc, int distanceRank) {
		try {
			this.x = cr;
			
			this.y = rj;
			
			this.destX = mr;
			
			this.destY = mc;
		} catch (IllegalStateException ise) {
			AppMidlet.logError(ise);
		}
	}
	
	/**
	 * Takes an entry from the pool (or creates one), fills it and adds it to ret.
	 */
	static final synchronized Move add(Vector ret, int cr, int rj, int cj, int mr, int mc, int distanceRank) {
		Move entry;
		
		// Entries are recycled; createdCount counts only newly built ones.
		if (pool.empty()) {
			entry = new Move(cr, rj, cj, mr, mc, distanceRank);
			createdCount++;
		} else {
			(entry = (Move) pool.pop()).x = cr;
			entry.y = rj;
			entry.destX = mr;
			entry.destY = mc;			 
		}
		
		ret.addElement(entry);
		
		return entry; 
	}
	
	/**
	 * Returns all entries of clean to the pool and empties it.
	 */
	static final synchronized void clear(Vector clean) {
		// Entries handed back here may be returned by the next add, so the caller must stop
		// using them.
		for (Enumeration usedEntries = clean.elements(); usedEntries.hasMoreElements(); ) pool.push(usedEntries.nextElement());
		
		clean.removeAllElements();
	}
}
