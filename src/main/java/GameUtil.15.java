import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {
	private static int[] heights;
	private static int frameCounter = 0;
	private static ImageSet[] fonts2;
	private static Sprite[] actorStates;
	private static int[] bounds;
	private int bonusTimer = 0;
	private Hero menu;
	private static int offsetX;
	private static int offsetY;
	private byte activeIndex;
	private int[] flags2;
	private byte[] actorFrames;
	private short[][] hitboxes;
	private byte[] animFrame2;
	private byte[] jumpHeight;
	private byte[] fallSpeed;
	private short cameraX;
	private short cameraY;
	private short[][][] boxOffsets;
	private boolean hardMode = false;
	private int currentPose;
	private int animIndex;
	static int drawLayer;
	
	// Builds the eight collision points of the active actor from its current frame bounds
	private void computeHitBoxes() {
		byte index = activeIndex;
		int[] box = new int[4];
		int value;
		// With no sprite, the box stays all zeros, so only the points 8 pixels left and right of
		// center spread apart.
		if (actorStates[index] != null) {
			value = actorStates[index].imageSet.getFrameIndex(actorStates[index].animation, 0);
			if(actorStates[index].imageSet.getFrameType(value) == 0) {
				box[0] = actorStates[index].imageSet.getX(value);
				box[1] = actorStates[index].imageSet.getY(value);
				box[2] = actorStates[index].imageSet.getWidth(value);
				box[3] = actorStates[index].imageSet.getHeight(value);
			}else {
				actorStates[index].imageSet.getBounds(value, 0, box, 0);
			}
		}
		bounds = box;
		value = 0;
		if(hardMode && fonts2[activeIndex] != null) {
			// In hard mode, frames under 55 pixels tall shift every point down by a quarter of
			// their height, e.g. height 40 gives 10; taller frames give no shift.
			value = fonts2[activeIndex].getHeight(actorFrames[activeIndex]) < 55 ? fonts2[activeIndex].getHeight(actorFrames[activeIndex]) * 25 / 100 : 0;
		}
		byte point = 0;
		// Points go center top, center bottom, left, right, then top and bottom each 8 pixels
		// either side of center.
		boxOffsets[activeIndex][point][0] = 0;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = 0;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
		boxOffsets[activeIndex][point][0] = (short) -(bounds[2] / 2);
		boxOffsets[activeIndex][point++][1] = (short) value;
		boxOffsets[activeIndex][point][0] = (short) (bounds[2] / 2);
		boxOffsets[activeIndex][point++][1] = (short) value;
		boxOffsets[activeIndex][point][0] = -8;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = 8;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = -8;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
		boxOffsets[activeIndex][point][0] = 8;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
	}

	private void setPose(final int nextPose, final boolean isLoop) {
		// Outside hard mode, pose 1 becomes 13 plus animIndex; jumpHeight records the requested
		// pose, not the replacement.
		byte nextPose2 = (byte) ((nextPose == 1 && !hardMode) ? 13 + animIndex : nextPose);
		if (currentPose != nextPose2) {
			// currentPose updates even when flag bit 0x8 is clear and the sprite animation is left
			// unchanged.
			if ((flags2[activeIndex] & 0x8) != 0x0) {
				actorStates[activeIndex].setAnimation(nextPose2, isLoop ? -1 : 1);
			}
			currentPose = nextPose2;
		}
		if (jumpHeight[activeIndex] != nextPose) {
			animFrame2[activeIndex] = -1;
		}
		animFrame2[activeIndex] = (byte) actorStates[activeIndex].frame;
		// Looping poses wrap an overrun frame to 0; others hold the last frame.
		if (isLoop && animFrame2[activeIndex] >= actorStates[activeIndex].getFrameCount()) {
			animFrame2[activeIndex] = 0;
		} else if (animFrame2[activeIndex] >= actorStates[activeIndex].getFrameCount()) {
			animFrame2[activeIndex] = (byte) (actorStates[activeIndex].getFrameCount() - 1);
		}
		if (fallSpeed[activeIndex] >= 0) {
			animFrame2[activeIndex] = fallSpeed[activeIndex];
		}
		actorFrames[activeIndex] = (byte) actorStates[activeIndex].getFrameId();
		jumpHeight[activeIndex] = (byte) nextPose;
	}	
	
	private void setPoseKeepingFrame(final int nextPose, final boolean isLoop, final boolean mirrorCollision) {
		int frame = actorStates[activeIndex].frame;	
		setPose(nextPose, true);
		actorStates[activeIndex].setFrame(frame);
		actorStates[activeIndex].setLayer(drawLayer);
	}
	
	private void updateCamera() {
        // cameraX 300 gives offsetX 180.
        offsetX = cameraX - 120;
        offsetY = cameraY - 160;
    }
}
