/*
 * Draws a full-screen canvas in one of two modes chosen by splashActive. One is a splash of four
 * timed frames (three text lines and an image, in a 128-pixel box); the other is a status screen
 * with a growing bar behind statusText. The thread started by the constructor repaints in a loop.
 * After the fourth splash frame it calls checkCapabilities, drops the splash resources and waits
 * until restart resets frame and notifies it. sizeChanged sets the shared canvas size and the
 * unitSize used elsewhere.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
	private Font defaultFont, smallFont;
	/**
	 * paint measures it with stringWidth, which needs a non-null value.
	 */
	private String statusText = AppMidlet.strings[ 131 ];	//< DO NOT EVER INITIALIZE WITH NULL	
	private int frame = 0;
	
	/**
	 * About a tenth of the width, rounded: a width of 176 gives 17 with remainder 6, so 18.
	 */
	static int unitSize = 13;
	
	private boolean splashActive = false;
	
	/**
	 * Milliseconds to show each splash frame; the image frame, 2, stays longest.
	 */
	private int[] frameDelays = { 800, 600, 2000, 800 };
	
	private String[] messages;
	
	private int scrollX = 0;
	
	private Image splashImage;
	
	public SplashCanvas() {
		this.setFullScreenMode(true);		
		
		this.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// Sets the shared size before the first paint.
		this.sizeChanged(this.getWidth(), this.getHeight());
		
		(this.messages = new String[ 4 ])[ 0 ] = "feel bored ?";
		this.messages[ 1 ] = "let me";
		this.messages[ 2 ] = "kill times";
		this.messages[ 3 ] = "for you";
	
		try {
			this.splashImage = Image.createImage("/splash.png");
		} catch (IOException ioe) {
			AppMidlet.logError(ioe);
		}
		
		new Thread(this).start();
	}
	
	/**
	 * Key code -7 (a soft key) cancels the running task of the current mode.
	 * @param keyCode
	 */
	protected final void keyPressed(int keyCode) {		
		// Only in status mode: pendingAction 0 ends btHandler's search, 2 disconnects netHandler
		// and returns to the game menu, and other values are ignored.
		if (!this.splashActive && keyCode == -7) {
			if (AppMidlet.pendingAction == 0 && AppMidlet.btHandler != null) {
				AppMidlet.btHandler.finishSearch();
				
				return;
			}
			
			if (AppMidlet.pendingAction == 2 && AppMidlet.netHandler != null) {
				AppMidlet.netHandler.disconnect();
				
				AppMidlet.returnToScreen((Alert) null, (Displayable) AppMidlet.gameMenu);			
			}
		}
	}
	
	protected final void paint( Graphics g ) {
		g.setColor( 0x00000000 );
		g.fillRect( 0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight );
		
		g.setColor( 0x00FFFFFF );

		if (this.splashActive) {
			g.setFont(this.defaultFont);
			
			final int emailWidth = this.defaultFont.stringWidth("contact@mail.example");
			
			g.drawString("contact@mail.example", ((this.getWidth() - emailWidth) >> 1), (this.getHeight() - this.smallFont.getHeight()) - 10, 0);
			
			g.setFont(this.smallFont);

			// Centres a 128 by 128 box; on a 176 by 208 canvas the origin moves to (24, 40).
			g.translate((AppMidlet.canvasWidth - 128) >> 1, (AppMidlet.canvasHeight - 128) >> 1);
			
			if (this.frame == 2) g.drawImage(this.splashImage, (128 - this.splashImage.getWidth()) >> 1, (128 - this.splashImage.getHeight()) >> 1, 0);
			else g.drawString(this.messages[ this.frame % 4], 64, 64, Graphics.HCENTER | Graphics.TOP);
			
			return;
		}
		
		g.setFont(this.smallFont);			
		
		final int fh = this.smallFont.getHeight() + 4;
		
		g.fillRect(0, AppMidlet.canvasHeight - fh, AppMidlet.canvasWidth, fh);
		g.setColor( 0x00000000 );
		g.drawString(AppMidlet.strings[ 7 ], (AppMidlet.canvasWidth - this.smallFont.stringWidth(AppMidlet.strings[ 7 ])) - 5, (AppMidlet.canvasHeight - this.smallFont.getHeight()) - 2, 0);
		
		final int x = AppMidlet.canvasWidth >> 1, y = (AppMidlet.canvasHeight - fh) >> 1;
		
		g.setFont(this.defaultFont);
		
		int w = this.defaultFont.stringWidth( this.statusText );
		
		// progress bar growing behind the status text
		this.scrollX += 4;
		
		// scrollX grows 4 per paint. With text 60 wide it reaches 68, then 72 exceeds 68 and it
		// wraps back to 4.
		if (this.scrollX > w + 8) this.scrollX = 4;
		
		g.setColor( 0x00CC4444 );
		g.fillRect(x - (w >> 1) - 4, y - 2, this.scrollX, this.defaultFont.getHeight() + 4);
		
		g.setColor( 0x00FFFFFF );
		g.drawString( this.statusText, x, y, Graphics.HCENTER | Graphics.TOP );			
	}

	public final void run() {		
		while (AppMidlet.started) {
			while (AppMidlet.started) {
				this.repaint();
				this.serviceRepaints();
				
				// Status mode only repaints about every 300 ms and never advances frame.
				if (!this.splashActive) {
					try {					
						Thread.sleep(300L);
					} catch (InterruptedException ie) {	}
					
					continue;
				}
				
				try {
					Thread.sleep(this.frameDelays[ this.frame % 4 ]);
				} catch (InterruptedException ie) {	}
				
				this.frame++;
				
				// After frame 3 the splash is over; its resources are released only when
				// checkCapabilities returns without an exception.
				if (this.frame < 4) continue;
				
				// splash finished: hand over and release its resources
				try {
					AppMidlet.instance.checkCapabilities();
					
					this.splashImage = null;
					this.messages = null;
				} catch (Exception e) {}
				
				break;
			}

			// Parks the thread until restart notifies it; restart clears frame first, so a restart
			// that came before this point needs no wait.
			synchronized (this) {
				try {
					if (this.frame >= 4) this.wait();
				} catch (InterruptedException ie) {}
			}
		}
	}

	final void setMessage(final String message, boolean showSplashImage) {
		this.splashActive = showSplashImage;
		
		// A null message keeps the earlier text; otherwise "Wait" becomes "Wait ...".
		if (message != null)
			this.statusText = ((new StringBuffer( message )).append(' ')).append("...").toString();
	}

	protected final void sizeChanged(int width, int height) {
		String cachedWidth, cachedHeight;
		
		// Both app properties must be present to override the reported size, and a non-numeric
		// value makes parseInt throw.
		if (( cachedWidth = AppMidlet.readAppProperty("screenWidth") ) != null && ( cachedHeight = AppMidlet.readAppProperty("screenHeight") ) != null) {		
			AppMidlet.canvasWidth = Integer.parseInt( cachedWidth );
			AppMidlet.canvasHeight = Integer.parseInt( cachedHeight );
		} else {		
			AppMidlet.canvasWidth = width;
			AppMidlet.canvasHeight = height;	
		}
		
		unitSize = AppMidlet.canvasWidth / 10;
		
		if (AppMidlet.canvasWidth % 10 >= 5) unitSize++;
	}

	public final void restart() {
		this.frame = 0;
	
		synchronized (this) { this.notify(); }
	}
}
