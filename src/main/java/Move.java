import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A move from (x, y) to (destX, destY), recycled through a shared pool.
 */
public final class Move {
	int x, y, destX, destY;
	
	private static int createdCount = 0;
	
	boolean enabled = false;
	
	static Stack pool = new Stack();
	
	private Move(int x, int y, int piece, int destX, int destY, int destPiece) {
		this.x = x;
		
		this.y = y;
		
		this.destX = destX;
		
		this.destY = destY;
	}
	
	/**
	 * Takes an entry from the pool (or creates one), fills it and adds it to ret.
	 */
	static final synchronized Move add(Vector ret, int x, int y, int piece, int destX, int destY, int destPiece) {
		Move entry;
		
		// Entries are recycled; createdCount counts only newly built ones.
		if (pool.empty()) {
			entry = new Move(x, y, piece, destX, destY, destPiece);
			createdCount++;
		} else {
			entry = (Move) pool.pop();
			entry.x = x;
			entry.y = y;
			entry.destX = destX;
			entry.destY = destY;			 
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
