/*
 * Draws a full-screen catalog browser for a MIDP device: one item image with left and right
 * arrows, a wrapped description and up to two link buttons, plus an info screen and a link
 * confirmation screen. The run thread blinks the arrows and repaints, paint lays out whichever of
 * the three states is active, and key events pass through keyPressed into handleAction, which
 * moves the selection, changes state or hands a URL to the platform. The methods share mutable
 * fields: drawY is the running y cursor between paint and drawTextBox, lines is replaced by every
 * wrapText call, and buttonCount is recounted by paint and read by handleAction. paint relies on
 * start having created the font and read the real screen size. Each method returns early unless
 * its static key equals the matching Guard.keys entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {

	/**
	 * Index into the Catalog.data arrays of the item on screen; left and right keys move it
	 * cyclically.
	 */
	private byte itemIndex = 0;
	/**
	 * Selected button in state 0, counted in drawing order, or selected option in state 2;
	 * setState resets it to 0.
	 */
	private byte subIndex = 0;
	/**
	 * -1 until start finishes, then 0 for the item browser, 1 for the info text and 2 for the link
	 * confirmation; paint and handleAction switch on it.
	 */
	private byte state = -1;
	/**
	 * Running y cursor of the current paint pass; drawTextBox advances it too, so its value after
	 * a call depends on how many lines the box wrapped to.
	 */
	private int drawY = 0;
	private Font font = null;
	/**
	 * Arrow highlight flags: when set, the matching arrow is drawn shifted 5 px outward; run
	 * toggles both, direction keys set one, keyReleased clears both.
	 */
	private boolean lf = false;
	private boolean rf = false;
	/**
	 * URL chosen in state 0 and opened on confirm in state 2; setState does not clear it.
	 */
	private String urlToVisit = null;
	/**
	 * Defaults used until start reads the real screen size from the platform.
	 */
	private static short screenWidth = 176;
	private static short screenHeight = 204;
	private static short headerHeight = 24;
	private static short margin = 10;

	/**
	 * Top of the scrollable content, header height plus margin (34 with the defaults), set in
	 * start.
	 */
	private static int contentTop = 0;

	/**
	 * 1-based index of the first line drawVisibleLines shows; visibleLines is the most it shows.
	 */
	private byte firstLine = 1;
	private byte visibleLines = 0;
	/**
	 * Number of buttons drawn in the latest state 0 paint pass; handleAction wraps subIndex with
	 * it.
	 */
	private byte buttonCount = 0;
	/**
	 * Wrapped text shared by many steps; each wrapText result replaces it, so it holds the latest
	 * wrap, not necessarily the current state's text.
	 */
	private Vector lines = null;
	private Thread thread = null;
	private int blinkCount = 0;
	private int moneyAni = 0;
	private boolean stopped = false;
	/**
	 * True while the screen is rotated; paint then shows only the rotation message and
	 * handleAction ignores keys.
	 */
	public boolean layoutReady = false;
	public int textTop = 0;
	/**
	 * Extra spacing added after each description line and used to raise button text above its box;
	 * it starts at 0.
	 */
	public int lineGap = 0;
	// -65535 means the offset still has to be computed
	private int scrollOffset = - 65535;

	/**
	 * Vertical padding for the title and button text; box heights add it and subtract 1.
	 */
	public int textOffset = 3;

	/**
	 * Compared with Guard.keys entries 18 and 19 at the start of every method.
	 */
	public static int integrityKeyA = 28904;
	public static int integrityKeyB = 29184;

	/**
	 * Creates the font, starts the blink and repaint thread, switches to full screen and replaces
	 * the default screen size with the platform's. state becomes 0 only at the end, so the
	 * thread's blink step does not run before then.
	 */
	public final void start() {
		if(integrityKeyB != Guard.keys[19]){
			return;
		}
		// The font comes first: the thread's repaint and sizeChanged read it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		try {
			thread = new Thread(this);
			thread.start();
		}
		catch(Exception e) {
			System.out.println("Exception in Thread:" + e);
		}
		setFullScreenMode(true);
		screenWidth = (short)Catalog.data.platform.getScreenWidth();
		screenHeight = (short)Catalog.data.platform.getScreenHeight();
		contentTop = (short)(headerHeight + margin);
		state = 0;
	}

	/**
	 * Loops until stopped is set: in state 0 one blink step toggles the arrow flags and sleeps 400
	 * ms, then every iteration repaints and sleeps 150 ms, so a blink step lasts about 550 ms. The
	 * try wraps the whole loop, so any exception, such as an interruption during sleep, ends the
	 * thread after printing it.
	 */
	public final void run() {
		if(integrityKeyB != Guard.keys[19]){
			return;
		}
		try {
			while(!stopped) {
				if(state == 0) {
					if( ((  moneyAni / 2) == 0)){

						//blink the arrows
						if(blinkCount == 1){
							lf = true;
							rf = true;
							blinkCount = 0;
						}
						else{
							blinkCount++;
							lf = false;
							rf = false;
						}
						Thread.sleep(400L);

					}
					else
					{
						moneyAni =   moneyAni + 1;
					}

				}
				this.repaint();
				Thread.sleep(150L);
			}
		}
		catch(Exception e) {
			System.out.println("in run:" + e);
		}
		return;
	}

	/**
	 * A square size is ignored and keeps the current mode; only the stored width and height
	 * swapped counts as rotated, and any other size clears layoutReady.
	 */
	public final void sizeChanged(int width, int height) {
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		if(width == height)
			return;

		//rotated screen: only the rotation message is shown
		if(width == screenHeight && height == screenWidth){
			// Wrapped against screenHeight because in the rotated view that is the available
			// width.
			lines = wrapText(GameStrings.rotateMessage, screenHeight);
			// Shift binds looser than subtraction, so this is (screenWidth - height*lines) / 2.
			// For example, 176, 14 and 3 lines give (176-42)>>1 = 67.
			textTop= screenWidth - (font.getHeight() * lines.size()) >>  1;
			layoutReady = true;
		}
		else
			layoutReady = false;
	}
	/**
	 * In the rotated case the message is drawn on a blue background sized with width and height
	 * swapped; otherwise paint draws the header, the state's content and the soft-key labels.
	 */
	public final void paint(Graphics graphics) {
		if(integrityKeyB != Guard.keys[19]){
			return;
		}

		if(layoutReady){
			graphics.setColor(0x0000ff);
			graphics.fillRect(0, 0, screenHeight, screenWidth);

			if(lines != null)
				for(int i = 0; i < lines.size(); i++){
					graphics.setColor(0);
					graphics.drawString((String) lines.elementAt(i), screenHeight >> 1 , textTop + (font.getHeight() * i) , Graphics.TOP | Graphics.HCENTER);
				}
		}
		else{
			//the screen is painted twice in a row
			for(int i = 0; i < 2; i++)
			{

				// The two passes matter in state 0: while scrollOffset holds the -65535 marker,
				// the first pass draws untranslated and computes the centering offset at its end,
				// and the second pass redraws with that offset over the first, which the white
				// fill covers. drawY and buttonCount restart each pass.
				drawY = 0;
				buttonCount = 0;
				try{

					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setFont(font);


					graphics.setColor(0x004D8F);
					graphics.fillRect(0, 0, screenWidth, headerHeight);
					graphics.setColor(0xffffff);
					// The title y centers the font in the 24 px header and moves it down by
					// textOffset; a 14 px font gives 5 + 3 = 8.
					graphics.drawString(GameStrings.title, screenWidth / 2, ((headerHeight - font.getHeight()) >> 1) + textOffset, Graphics.TOP | Graphics.HCENTER);
					switch(state)
					{
					case 0:
							// The offset applied here is undone at the end of the case, so the
							// header drawn above and the soft-key labels drawn below stay in
							// place.
							if(scrollOffset != - 65535)
								graphics.translate(0, scrollOffset);
							int scrollTopOffset = contentTop;
							graphics.drawImage(Catalog.data.itemImages[itemIndex], screenWidth / 2, contentTop, Graphics.TOP | Graphics.HCENTER);
							// Arrows appear only when the catalog has more than one item.
							if(lf && Catalog.itemCount > 1)
								drawLeftArrow(graphics, lf, 5);
							else if(Catalog.itemCount > 1)
								drawLeftArrow(graphics, lf, 0);
							if(rf && Catalog.itemCount > 1)
								drawRightArrow(graphics, rf, 5);
							else if(Catalog.itemCount > 1)
								drawRightArrow(graphics, rf, 0);

							// Text starts below the first item's image, so the layout assumes
							// every item image has that height.
							drawY = contentTop + Catalog.data.itemImages[0].getHeight() + margin;
							graphics.setColor(0x004D8F);

							// LOG items use their own description and skip lineGap; other items
							// take slot 0 from getLabel.
							if(Catalog.data.itemIds[itemIndex].equals("LOG")){
								lines = wrapText(GameStrings.logDescription, screenWidth);
								if(lines != null)
									for(int j = 0; j < lines.size(); j++){
										graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
										drawY += font.getHeight();
									}
								}
							else{
								lines = wrapText(getLabel((byte) 0), screenWidth);
								if(lines != null)
									for(int j = 0; j < lines.size(); j++){
										graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
										drawY = drawY + font.getHeight() + lineGap;
									}
							}
							drawY += margin;
							// The first button is drawn only when mode is not 1 and the item has a
							// non-empty primary URL; the empty branch means no button.
							if(Catalog.data.mode == 1 || (Catalog.data.primaryUrls[itemIndex] == null || Catalog.data.primaryUrls[itemIndex].equals(""))){
							}
							else{
								buttonCount++;
								graphics.setColor(0x004D8F);
								// The selected button is filled by drawTextBox, which draws its
								// text at the shared drawY; lowering drawY by lineGap around the
								// call puts that text lineGap above the box top, as in the
								// unselected branch, while the box stays at the original drawY.
								if(subIndex == 0) {
									drawY =  drawY - lineGap;
									drawTextBox(graphics, drawY + lineGap, GameStrings.firstButtonLabel);
									drawY += lineGap;
								}
								else {
									// Unselected buttons are an outline as tall as the wrapped
									// label plus textOffset - 1, with the text drawn over it.
									lines = wrapText(GameStrings.firstButtonLabel, screenWidth);
									graphics.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + textOffset - 1);
									graphics.setColor(0x004D8F);
									if(lines != null)
										for(int j = 0; j < lines.size(); j++){
											graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + textOffset - lineGap, Graphics.TOP | Graphics.HCENTER);
											drawY = drawY + font.getHeight();
										}
										drawY = drawY + textOffset - 1;
								}
								drawY += margin;
							}

							// The second button is skipped only in mode 2 when the secondary URL
							// is null or empty; in other modes it is drawn even without a URL.
							if(Catalog.data.mode == 2 && (Catalog.data.secondaryUrls[itemIndex] == null || Catalog.data.secondaryUrls[itemIndex].equals("")));
							else{
							graphics.setColor(0x004D8F);
							// The post-increment compares before counting, so the selected index
							// equals the number of buttons drawn before it: 1 if the first button
							// is shown, else 0.
							if(subIndex == buttonCount++) {
								drawY =  drawY - lineGap;
								drawTextBox(graphics, drawY + lineGap, getLabel((byte)1));
								drawY += lineGap;
							}
							else {
								lines = wrapText(getLabel((byte)1), screenWidth);
								graphics.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + textOffset - 1);
								graphics.setColor(0x004D8F);
								if(lines != null)
									for(int j = 0; j < lines.size(); j++){
										graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + textOffset - lineGap, Graphics.TOP | Graphics.HCENTER);
										drawY = drawY + font.getHeight();
									}
									drawY = drawY + textOffset - 1;
							}
							}
							if(scrollOffset == - 65535){
								int contentHeight = drawY - scrollTopOffset + font.getHeight();
								// Worked example: screenHeight 204, headerHeight 24, contentTop 34,
								// drawY 150 and font height 14 give contentHeight 130 and
								// scrollOffset (204-24-130)/2 - 34 + 24 = 15. The content then
								// moves down 15 px so it sits centered below the header.
								scrollOffset = (screenHeight - headerHeight - contentHeight) / 2 - scrollTopOffset + headerHeight;
							}
							else{
												graphics.translate(0, - scrollOffset);
							}
							break;

					case 1:
						graphics.setColor(0x004D8F);
						// The info text is rewrapped on every paint; at most visibleLines lines
						// from firstLine are shown under the header.
						lines = wrapText(GameStrings.infoText, screenWidth);
						drawVisibleLines(graphics, (short)(0), contentTop);
						break;

					case 2:
						graphics.setColor(0x004D8F);
						lines = wrapText(GameStrings.confirmText, screenWidth);
						// The total counts the whole wrapped text, both options and two margins so
						// the block can be centered. For example 3 text lines, one line per
						// option, a 14 px font and margin 10 give 42 + 14 + 14 + 20 = 90, and
						// offset (204 - 24 - 90) / 2 + 24 = 69.
						int totalHeight = 0;
						if(lines != null)
							totalHeight += font.getHeight() * lines.size();
						totalHeight += font.getHeight() * wrapText(GameStrings.confirmOptions[0], screenWidth).size();
						totalHeight += font.getHeight() * wrapText(GameStrings.confirmOptions[1], screenWidth).size();
						totalHeight += margin * 2;
						int offset = (screenHeight - headerHeight - totalHeight) / 2 + headerHeight;
						graphics.translate(0, offset);
						//the content is centered vertically below the header
						drawY = drawVisibleLines(graphics, (short)(0), 0);
						drawY += margin;
						// Option 0 is the one that opens the URL in handleAction; the selected
						// option is filled and the other outlined, with the same lineGap handling
						// as the state 0 buttons.
						if(subIndex == 0) {
							drawY =  drawY - lineGap;
							drawTextBox(graphics, drawY + lineGap, GameStrings.confirmOptions[0].toUpperCase());
							drawY += lineGap;
						}
						else {
							lines = wrapText(GameStrings.confirmOptions[0].toUpperCase(), screenWidth);
							graphics.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + textOffset - 1);
							graphics.setColor(0x004D8F);
						if(lines != null)
							for(int j = 0; j < lines.size(); j++){
								graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + textOffset - lineGap, Graphics.TOP | Graphics.HCENTER);
								drawY = drawY + font.getHeight();
							}
							drawY = drawY + textOffset - 1;
						}
						drawY += margin;
						graphics.setColor(0x004D8F);
						if(subIndex == 1) {
							drawY =  drawY - lineGap;
								drawTextBox(graphics, drawY + lineGap, GameStrings.confirmOptions[1].toUpperCase());
								drawY += lineGap;
						}
						else {
							lines = wrapText(GameStrings.confirmOptions[1].toUpperCase(), screenWidth);
							graphics.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + textOffset - 1);
							graphics.setColor(0x004D8F);
						if(lines != null)
							for(int j = 0; j < lines.size(); j++){
								graphics.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + textOffset - lineGap, Graphics.TOP | Graphics.HCENTER);
								// The cursor is not advanced after the last line of the last
								// option.
								if(j != (lines.size() -1))
								drawY = drawY + font.getHeight() ;
							}
							drawY = drawY + textOffset - 1;
						}
						// Restores the origin before the soft-key labels.
						graphics.translate(0, -offset);
						break;
					default:
						break;
					}
					graphics.setColor(0);
					// The select label is hidden on the info screen and for items whose labelFlags
					// entry is false; the back label is drawn in every state.
					if(state != 1){
						if(Catalog.labelFlags[itemIndex]){
							graphics.drawString(GameStrings.selectLabel.toUpperCase(), 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						}
					}

					graphics.drawString(GameStrings.backLabel, (screenWidth) - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				}
				catch(Exception e) {
					System.out.println("Exception in run:" + e);
				}
			}
			}


	}

	/**
	 * Draws a selected box at y: a black rectangle, a blue one starting 2 px lower, and a light
	 * top and left edge, then yellow text. Its height is the wrapped line count times the font
	 * height plus textOffset - 1, e.g. 14 + 3 - 1 = 16 for one line with a 14 px font. Text goes
	 * at the shared drawY rather than y, drawY ends below it, and lines is left holding this
	 * content's wrap.
	 */
	private void drawTextBox(Graphics graphics, int y, String content){
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		lines = wrapText(content, screenWidth);

		graphics.setColor(0);
		graphics.fillRect(0, y, screenWidth - 1, font.getHeight() * lines.size() + textOffset - 1);
		graphics.setColor(0x004D8F);
		graphics.fillRect(0, y + 2, screenWidth - 2, (font.getHeight() * lines.size() - 3) + textOffset - 1);
		graphics.setColor(0x6F9DC7);
		graphics.drawLine(1, y + 1, screenWidth - 2, y + 1);
		graphics.drawLine(1, y + 1, 1, y + font.getHeight() * lines.size() - 3 + textOffset - 1);
		graphics.setColor(0xFFF105);
		if(lines != null)
			for(int i = 0; i < lines.size(); i++){
				graphics.drawString((String) lines.elementAt(i), screenWidth / 2, drawY + textOffset, Graphics.TOP | Graphics.HCENTER);
				drawY = drawY + font.getHeight() ;
			}
			drawY = drawY + textOffset - 1;

	}

	/**
	 * Draws a left chevron in the free space left of the item image, at the middle of the first
	 * image. leftOffset is a quarter of that space, e.g. (176 - 96) / 4 = 20. Eleven blue vertical
	 * lines, each one pixel taller at both ends, form a triangle with its tip at leftOffset, and
	 * nine white lines one pixel to the right hollow it out. With the flag set it all moves shift
	 * pixels left; otherwise shift is ignored.
	 */
	private void drawLeftArrow(Graphics graphics, boolean lf, int shift) {
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		int leftOffset = (screenWidth - Catalog.data.itemImages[itemIndex].getWidth()) / 4;
		int topOffset = contentTop + Catalog.data.itemImages[0].getHeight() / 2;
		for(int i = 0; i <= 10; i++) {
			graphics.setColor(0x004D8F);
			if(lf)
				graphics.drawLine((leftOffset + i) - shift, topOffset - i, (leftOffset + i) - shift, topOffset + i);
			else
				graphics.drawLine(leftOffset + i, topOffset - i, leftOffset + i, topOffset + i);
		}

		for(int i = 0; i <= 8; i++) {
			graphics.setColor(0xffffff);
			if(lf)
				graphics.drawLine(((leftOffset + i) - shift) + 1, topOffset - i, ((leftOffset + i) - shift) + 1, topOffset + i);
			else
				graphics.drawLine((leftOffset + i) + 1, topOffset - i, (leftOffset + i) + 1, topOffset + i);
		}
	}

	/**
	 * Mirror of drawLeftArrow: the tip sits a quarter of the free space in from the right edge
	 * (156 in the same example), the white lines are one pixel to the left, and a set flag moves
	 * it shift pixels right.
	 */
	private void drawRightArrow(Graphics graphics, boolean rf, int shift) {
		if(integrityKeyB != Guard.keys[19]){
			return;
		}
		int leftOffset = screenWidth - (screenWidth - Catalog.data.itemImages[itemIndex].getWidth()) / 4;
		int topOffset = contentTop + Catalog.data.itemImages[0].getHeight() / 2;
		for(int i = 0; i <= 10; i++) {
			graphics.setColor(0x004D8F);
			if(rf)
				graphics.drawLine((leftOffset - i) + shift, topOffset - i, (leftOffset - i) + shift, topOffset + i);
			else
				graphics.drawLine(leftOffset - i, topOffset - i, leftOffset - i, topOffset + i);
		}

		for(int i = 0; i <= 8; i++) {
			graphics.setColor(0xffffff);
			if(rf)
				graphics.drawLine(((leftOffset - i) + shift) - 1, topOffset - i, ((leftOffset - i) + shift) - 1, topOffset + i);
			else
				graphics.drawLine((leftOffset - i) - 1, topOffset - i, (leftOffset - i) - 1, topOffset + i);
		}
	}

	/**
	 * Draws lines firstLine to firstLine + visibleLines - 1, 1-based and hence read with
	 * elementAt(i - 1), centered from y downward, skipping numbers past the end of lines. Returns
	 * the y below the last drawn line, or y if none was drawn; an exception stops drawing and
	 * returns the y reached.
	 */
	private int drawVisibleLines(Graphics graphics, short x, int y) {
		if(integrityKeyB != Guard.keys[19]){
			return 0;
		}
		int yloc = y;
		try {
			for(int i = firstLine; i < firstLine + visibleLines; i++) {
				if(lines == null || i > lines.size())
					continue;
				graphics.drawString((String)lines.elementAt(i - 1), screenWidth / 2, yloc, Graphics.TOP | Graphics.HCENTER);
				yloc += font.getHeight();
			}

		}
		catch(Exception e) { }
		return yloc;
	}

	//"~!" marks the end of a line
	private Vector wrapText(String s, int lineLength) {
		// Splits s into lines narrower than lineLength pixels in the current font and returns them
		// in a new Vector. Words are taken one at a time with their trailing space, and lineWidth
		// starts at 10 as padding; a word is appended if the running width stays below lineLength
		// or the line is empty, so an over-wide word still gets its own line. For example with
		// lineLength 176 and 60 px words, widths run 70, 130, 190, so the third word starts line
		// two.
		if(integrityKeyA != Guard.keys[18]){
			return null;
		}
		Vector result = null;
		String line = "";
		int index = 0;
		int lineWidth = 10;
		if(!s.endsWith("~!"))
		s = s + "~!";

		result = new Vector();
		if(s == null || s.equals(""))
			return result;
		do
		{
			if(s == null)
				break;
			boolean pushLine = false;
			if(s.indexOf(' ') != -1 || s.indexOf("~!") != -1) {
				String word;
				if(s.indexOf(' ') != -1)
					word = s.substring(0, s.indexOf(' ') + 1);
				else
					word = s;
				// The word holds the marker, so the text before it ends this line: it is added if
				// it fits and the line is pushed; if it does not fit, s is left as is and the next
				// iteration retries it on an empty line.
				if(word.indexOf("~!") != -1) {
					String lastPart = s.substring(0, s.indexOf("~!"));
					lineWidth += font.stringWidth(lastPart);
					if(lineWidth < lineLength || line.equals("")) {
						line = line + lastPart;
						s = s.substring(s.indexOf("~!") + 2);
					}
					pushLine = true;
				} else
				if((lineWidth += font.stringWidth(word)) < lineLength || line.equals("")) {
					line = line + word;
					s = s.substring(s.indexOf(' ') + 1);
				} else
				if(s.trim().equals("")) {
					pushLine = true;
					s = null;
				} else {
					pushLine = true;
				}
			} else {
				// No space or marker remains: a blank rest ends the loop, and leftover text
				// becomes the line if the current one is empty.
				pushLine = true;
				if(s.trim().equals(""))
					s = null;
				else
				if(line.equals("")) {
					line = s;
					s = null;
				}
			}
			// An empty line is pushed only while text remains, so consecutive markers give an
			// empty line but the end of input adds none; pushing resets the width to the 10 px
			// padding.
			if(pushLine && (!line.equals("") || s != null)) {
				result.addElement(line);
				line = "";
				lineWidth = 10;
			}
		} while(true);
		return result;
	}
	/**
	 * Returns text for slot 0, 1 or 2 of four specific item ids. Any other id, or any other slot,
	 * returns defaultButtonLabel, so for an ordinary item slot 0 also yields that label.
	 */
	private String getLabel(byte slot){
		if(integrityKeyB != Guard.keys[19]){
			return null;
		}
		if(Catalog.data.itemIds[itemIndex].equals("MONYHN")){
			if(slot == 0){
				return GameStrings.itemDescriptions[itemIndex];
			}
			else if(slot == 1){
				return GameStrings.title;
			}
			else if(slot == 2){
				return GameStrings.moneyExtraLabel;
			}
		}
		if(Catalog.data.itemIds[itemIndex].equals("FIFA08")){
			if(slot == 0){
				return GameStrings.itemDescriptions[itemIndex];
			}
			else if(slot == 1){
				return GameStrings.fifaButtonLabel;
			}
			else if(slot == 2){
				return GameStrings.fifaExtraLabel;
			}
		}
		if(Catalog.data.itemIds[itemIndex].equals("TETRIS")){
			if(slot == 0){
				return GameStrings.itemDescriptions[itemIndex];
			}
			else if(slot == 1){
				return GameStrings.tetrisButtonLabel;
			}
			else if(slot == 2){
				return GameStrings.tetrisExtraLabel;
			}
		}
		if(Catalog.data.itemIds[itemIndex].equals("LOG")){
			if(slot == 0){
				return GameStrings.logDescription;
			}
			if(slot == 1){
				return GameStrings.logButtonLabel;
			}
			if(slot == 2){
				return GameStrings.logExtraLabel;
			}
		}
		return GameStrings.defaultButtonLabel;
	}

	/**
	 * Enters state m with the first line shown and the first option selected; the old lines are
	 * emptied and, for states 1 and 2, rewrapped with a 5-line window. Any other value only resets
	 * these fields and repaints.
	 */
	public final void setState(byte m) {
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		state = m;
		firstLine = 1;
		subIndex = 0;
		if(lines != null)
			lines.removeAllElements();
		switch(state) {
		case 0:
			break;

		case 1:
			visibleLines = 5;
			lines = wrapText(GameStrings.infoText, screenWidth);
			break;

		case 2:
			visibleLines = 5;
			lines = wrapText(GameStrings.confirmText, screenWidth);
			break;
		}
		repaint();
	}

	/**
	 * Maps a raw key to an action code: 102 select, 103 back and 101 cancel from the platform's
	 * soft keys, compared by absolute value so either sign matches, else 1 to 5 for up, down,
	 * left, right and fire. Key -10 is dropped; an unmapped key becomes 0, which handleAction
	 * ignores apart from a repaint.
	 */
	public final void keyPressed(int keyCode) {
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		if(keyCode == -10)
			return;
		int keyIndex = 0;
		if(Math.abs(keyCode) == Math.abs(Catalog.data.platform.getSelectKey()))
			keyIndex = 102;
		else
		if(Math.abs(keyCode) == Math.abs(Catalog.data.platform.getBackKey()))
			keyIndex = 103;
		else
		if(Math.abs(keyCode) == Math.abs(Catalog.data.platform.getCancelKey()))
			keyIndex = 101;
		else {
			if(Math.abs(getGameAction(keyCode)) == UP)
				keyIndex = 1;
			else
			if(Math.abs(getGameAction(keyCode)) == DOWN)
				keyIndex = 2;
			else
			if(Math.abs(getGameAction(keyCode)) == LEFT)
				keyIndex = 3;
			else
			if(Math.abs(getGameAction(keyCode)) == RIGHT)
				keyIndex = 4;
			else
			if(Math.abs(getGameAction(keyCode)) == FIRE)
				keyIndex = 5;
		}
		handleAction((short)keyIndex);
	}

	/**
	 * Releasing any key clears both arrow highlights, ending the shift a direction key started.
	 */
	public final void keyReleased(int keycode) {
		if(integrityKeyB != Guard.keys[19]){
			return;
		}
		lf = false;
		rf = false;
		repaint();
	}


	/**
	 * Applies an action code and repaints; while the rotation message is shown every action is
	 * ignored without a repaint.
	 */
	private void handleAction(short keyIndex) {
		if(integrityKeyA != Guard.keys[18]){
			return;
		}
		if(layoutReady){
			return;
		}
		else{

			switch(keyIndex) {
			case 1:
				if(state == 0) {
					// Up and down cycle subIndex over the buttonCount buttons of the last paint;
					// with 2 buttons up from 0 gives 1 and down from 1 gives 0. In state 2 both
					// keys toggle between the two options.
					subIndex = (byte)(subIndex <= 0 ? buttonCount - 1 : subIndex - 1);
					break;
				}
				if(state == 2) {
					if(subIndex == 0) {
						subIndex = 1;
					} else {
						subIndex = 0;
					}
				}
				break;

			case 2:
				if(state == 0) {
					subIndex = (byte)(subIndex <= buttonCount - 2 ? subIndex + 1 : 0);
					break;
				}
				if(state == 2) {
					if(subIndex == 0) {
						subIndex = 1;
					} else {
						subIndex = 0;
					}
				}
				break;

			case 3:
				lf = true;
				if(state == 0) {
					// Changing item resets scrollOffset to the marker so the next paint recenters
					// the new content; the index wraps across the itemIds length.
					scrollOffset = - 65535;
					itemIndex = (byte)(itemIndex <= 0 ? Catalog.data.itemIds.length - 1 : itemIndex - 1);
				}
				break;

			case 4:
				rf = true;
				if(state == 0) {
					scrollOffset = - 65535;
					itemIndex = (byte)(itemIndex <= Catalog.data.itemIds.length - 2 ? itemIndex + 1 : 0);
				}
				break;

			case 5:
			case 102:
				if(state == 0) {
					scrollOffset = - 65535;
					// The secondary URL is checked first so that when the only button shown
					// belongs to it, subIndex 0 still selects it. A chosen URL opens the confirm
					// screen; without one, mode 3 opens the info screen and mode 2 does nothing,
					// while any other mode always opens the info screen.
					if(Catalog.data.mode == 2 || Catalog.data.mode == 3) {
						if(subIndex == (buttonCount - 1) && Catalog.data.secondaryUrls[itemIndex] != null && !Catalog.data.secondaryUrls[itemIndex].equals("")){
							urlToVisit = Catalog.data.secondaryUrls[itemIndex];
							setState((byte)2);
						}
						else if(subIndex == 0 && Catalog.data.primaryUrls[itemIndex] != null && !Catalog.data.primaryUrls[itemIndex].equals("")){
							urlToVisit = Catalog.data.primaryUrls[itemIndex];
							setState((byte)2);
						}
						else{
							if(Catalog.data.mode == 3){
							setState((byte)1);
							}
						}
					}
					else
						setState((byte)1);
					break;
				}
				if(state == 2) {
					// Option 0 opens the chosen URL and then exits through the platform; the other
					// option returns to the item browser.
					if(subIndex == 0) {
						Catalog.data.platform.openUrl(urlToVisit);
						Catalog.data.platform.exit();
					} else {
						setState((byte)0);
					}
					break;
				}
				break;

			case 103:
			case 101:
				// Back leaves the canvas from the browser through the platform, and returns to the
				// browser from the info or confirm screen.
				if(state == 0)
				{
					scrollOffset = - 65535;
					Catalog.data.platform.goBack();
					break;
				}
				if(state == 2 || state == 1)
				{
					setState((byte)0);
					break;
				}

				break;
			}
			repaint();


		}
	}

}
