/*
 * Shows a series of logo images, each centred on a background colour, and moves on after 20
 * updates or a key press. The constructor sets shared speed, font and transition settings and
 * builds logo 0. For each logo except the last, update asks GameCanvas to queue a switch to the
 * next index. After the last logo it switches to screen 2 with another transition. setState must
 * run before buildScreen for a new index to be used.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen2 implements Screen {
	private Image[] logoImages = new Image[] {
		/* logo2 */GameUtil.loadImage("/logo2.png"), 
		/* logo3 */GameUtil.loadImage("/logo3.png")
	};
	/**
	 * Only one background colour exists, and Math.min reuses the last entry for every logo.
	 */
	private int[] logoBackgrounds = new int[] {-1};
	private int currentIndex = 0;
	private Image currentImage;
	private int currentBackground;
	private int frameCount = 0;

	public SplashScreen2() {
		GameUtil.speed = 100;
		GameUtil.setFontIndex(0);
		GameCanvas.setTransitionSpeed(2);
		GameCanvas.setTransitionType(3);
		buildScreen();
	}
	public final void setState(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	public final void buildScreen() {
		this.currentImage = this.logoImages[this.currentIndex];
		this.currentBackground = this.logoBackgrounds[Math.min(this.currentIndex, this.logoBackgrounds.length - 1)];
		this.frameCount = 0;
	}
	public final void update() {
		// frameCount is tested before it is incremented, so without a key press the switch is
		// first requested on the 21st update.
		if (this.frameCount >= 20 || GameCanvas.isJustPressed(-1)) {
			if (this.currentIndex < this.logoImages.length - 1) {
				GameCanvas.queueSwitch(this.currentIndex + 1);
			} else {
				GameCanvas.setTransitionSpeed(1);
				GameCanvas.setTransitionType(-2);
				GameCanvas.switchScreen(2);
			}
		}
		this.frameCount++;
	}
	public final void paint2() {
		GameCanvas.clearViewport(this.currentBackground);
		// Subtraction binds tighter than the shift, so a 100-pixel image on a 240-pixel canvas
		// starts at (240 - 100) >> 1 = 70.
		GameUtil.drawImageRegion(GameCanvas.graphics, this.currentImage, 0, 0, this.currentImage.getWidth(), this.currentImage.getHeight(), GameCanvas.width - this.currentImage.getWidth() >> 1, GameCanvas.height - this.currentImage.getHeight() >> 1);
		GameUtil.drawAlignedText(GameCanvas.graphics, "按任意键继续", -1, -16777216, GameCanvas.originX + 2, GameCanvas.originY + 2, 172, 204, 495, 40);
	}
}
