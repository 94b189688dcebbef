import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** An XMPP game that the app's own move wins, while the losing phone leaves the server at once. */
public class XmppWinTest {
	@Test
	public void theWinnerEndsOnTheOneGameNotice() throws Exception {
		Phone.start();
		XmppPeer bob = new XmppPeer("bob");
		int gameId = XmppGameTest.startGame(bob);
		ChessCanvas chess = (ChessCanvas) AppMidlet.getScreen("A");
		for (int i = 0; i < 3; i++) {
			Phone.key(chess, chess.getKeyCode(Canvas.UP));
		}
		// the middle soldier steps on, takes bob's soldier and then his general, which bob (safe
		// moves off) walks into its way: piece, from, to, in bob's own view of the board
		int[][] bobMoves = { { 6, 0x46, 0x45 }, { 0, 0x49, 0x48 }, { 0, 0x48, 0x47 } };
		for (int[] move : bobMoves) {
			Phone.key(chess, Canvas.KEY_NUM0);
			assertEquals(4, bob.receivePacket().readByte());
			bob.sendPacket(XmppGameTest.ALICE + "/xq", SmsPeer.packet(4, 55, gameId, (byte) move[0], (byte) move[1], (byte) move[2], (byte) 0, (byte) 0));
			Phone.waitFor(() -> XiangqiRules.pieceAt(8 - (move[2] >> 4), 9 - (move[2] & 0xF)) == move[0]);
		}
		HighlightItem contact = (HighlightItem) AppMidlet.netHandler.get(0);
		// the winner's phone is held, as a slow phone is, after its move has gone out and before
		// it shows the result (AppMidlet.buildAlert), while the loser's phone leaves at once
		synchronized (AppMidlet.class) {
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> chess.keyPressed(Canvas.KEY_NUM0));
			assertEquals(4, bob.receivePacket().readByte());
			bob.send("<presence type='unavailable'/>");
			Phone.waitFor(() -> !contact.highlighted);
			Thread.sleep(300);
		}
		bob.close();
		GameState game = chess.currentGame;
		Phone.waitFor(() -> AppMidlet.mode == 2);
		Thread.sleep(1000);
		assertTrue(GameState.hasFlag(game, GameState.WON));
		assertTrue(!GameState.hasFlag(game, 1024) && !GameState.hasFlag(game, 2048));
		Alert notice = (Alert) AppMidlet.currentScreen();
		assertEquals("You win", notice.getTitle());
		assertEquals("One network game per run: restart the application", notice.getString());
	}
}
