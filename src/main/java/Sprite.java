/*
 * Holds a multi-part animated sprite: image parts from an ImageList with per-part offsets and
 * flags, collision boxes, and frame tables. addPart or addFrame registers parts, and the first
 * part also creates box 0 and the one-frame sequence {0}. setLooping or addSequence builds the
 * index lists that sequence entries point into. update or stepFrame advance frame within
 * sequences[sequence], and move or setPosition turn posX and posY into screenX and screenY. draw
 * paints the current frame's parts at that screen position, and the static helpers test boxes
 * shifted by each sprite's screen position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each frame draws the parts named by indexLists[sequences[sequence][frame]]. Until setLooping
 * or addSequence runs, indexLists is empty and draw cannot resolve a frame.
 */
public final class Sprite {
	public ImageList host;
	public byte kind;
	public byte facing;
	public short anchorX = 0;
	public short anchorY = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public int screenX = 0;
	public int screenY = 0;
	public byte state = 0;
	public boolean active = true;
	public boolean looping = true;
	public boolean paused = true;
	public boolean mirrored = true;
	public boolean locked = true;
	public boolean solid = true;
	public int adjustX = 0;
	public int adjustY = 0;
	private short partCount;
	private short maxParts;
	public short[] partWidths;
	public short[] partHeights;
	public short[] partOffsetX;
	public short[] partOffsetY;
	public byte[] partImages;
	public byte[] partFlags;
	private short boxCount;
	private short boxCapacity;
	public CollisionShape[] boxes;
	private byte[][] indexLists;
	private byte[][] sequences;
	public short sequence;
	public short frame;
	public int[] data;
	public int[] userDataB;
	public int[] userDataC;
	public int velX;
	public int velY;
	public int extraG;
	public int extraH;
	public int posX;
	public int posY;
	// Builds an 8x8 lookup table that is not kept anywhere.
	static {
		byte[][] table = new byte[8][];
		byte[] row;
		(row = new byte[8])[1] = 2;
		row[2] = 1;
		row[3] = 3;
		row[4] = 6;
		row[5] = 5;
		row[6] = 4;
		row[7] = 7;
		table[0] = row;
		(row = new byte[8])[0] = 2;
		row[2] = 3;
		row[3] = 1;
		row[4] = 4;
		row[5] = 7;
		row[6] = 6;
		row[7] = 5;
		table[1] = row;
		(row = new byte[8])[0] = 1;
		row[1] = 3;
		row[3] = 2;
		row[4] = 7;
		row[5] = 4;
		row[6] = 5;
		row[7] = 6;
		table[2] = row;
		(row = new byte[8])[0] = 3;
		row[1] = 1;
		row[2] = 2;
		row[4] = 5;
		row[5] = 6;
		row[6] = 7;
		row[7] = 4;
		table[3] = row;
		(row = new byte[8])[0] = 6;
		row[1] = 7;
		row[2] = 4;
		row[3] = 5;
		row[4] = 3;
		row[6] = 2;
		row[7] = 1;
		table[4] = row;
		(row = new byte[8])[0] = 5;
		row[1] = 4;
		row[2] = 7;
		row[3] = 6;
		row[5] = 3;
		row[6] = 1;
		row[7] = 2;
		table[5] = row;
		(row = new byte[8])[0] = 4;
		row[1] = 5;
		row[2] = 6;
		row[3] = 7;
		row[4] = 1;
		row[5] = 2;
		row[7] = 3;
		table[6] = row;
		(row = new byte[8])[0] = 7;
		row[1] = 6;
		row[2] = 5;
		row[3] = 4;
		row[4] = 2;
		row[5] = 1;
		row[6] = 3;
		table[7] = row;
	}
	private Sprite() {}

	public Sprite(ImageList host, int kind, int partLimit, int boxLimit) {
		this.host = host;
		this.kind = (byte) kind;
		this.maxParts = (short) partLimit;
		this.partCount = 0;
		this.partImages = new byte[partLimit];
		this.partFlags = new byte[partLimit];
		this.partWidths = new short[partLimit];
		this.partHeights = new short[partLimit];
		this.partOffsetX = new short[partLimit];
		this.partOffsetY = new short[partLimit];
		this.boxCapacity = (short) boxLimit;
		this.boxCount = 0;
		this.boxes = new CollisionShape[boxLimit];
		this.sequence = 0;
		this.frame = 0;
		this.indexLists = new byte[0][];
	}

	/**
	 * Centres the part on the origin using half its size. Directions 0 to 3 use width then height,
	 * and higher directions swap them: a 40x20 part gets (-20, -10) for direction 0 and (-10, -20)
	 * for direction 5. The direction becomes the part's draw flags.
	 */
	public final void addFrame(int part, int direction) {
		switch (direction) {
			case 0:
			case 1:
			case 2:
			case 3:
				addPart(-(host.getWidth2(part) >> 1), -(host.getHeight2(part) >> 1), part, direction);
				return;
			default:
				addPart(-(host.getHeight2(part) >> 1), -(host.getWidth2(part) >> 1), part, direction);
		}
	}
	public final void addPart(int x, int y, int image, int flags) {
		if (partCount > 255) {
			return;
		}
		// Parts beyond maxParts are dropped without notice.
		if (partCount < maxParts) {
			partImages[partCount] = (byte) image;
			partHeights[partCount] = (short) host.getHeight2(image);
			partWidths[partCount] = (short) host.getWidth2(image);
			// For part 0, anchorX takes its height and anchorY its width, so setOffset puts
			// offsetX at half the width and offsetY at half the height. Box 0 is added at (x, y)
			// with the part's size, and the sequence {0} is appended.
			if (partCount == 0) {
				anchorX = partHeights[0];
				anchorY = partWidths[0];
				setOffset(anchorY >> 1, anchorX >> 1);
				addBox(0, x, y, partWidths[0], partHeights[0]);
				addGroup(new byte[1]);
			}
			partOffsetX[partCount] = (short) x;
			partOffsetY[partCount] = (short) y;
			partFlags[partCount] = (byte) flags;
			partCount++;
		}
	}
	public final void setLooping() {
		// Gives each part a one-entry list, so sequence entry i draws part i alone. The byte cast
		// wraps indices above 127 to negatives, and draw masks them with 0xff to recover them.
		indexLists = new byte[maxParts][1];
		for (int i = 0; i < maxParts; i++) {
			indexLists[i][0] = (byte) i;
		}
	}
	public final void addSequence(byte[] indices) {
		// The new list's index is the old length, and sequence entries use that index to select
		// it.
		int length = indexLists.length;
		byte[][] old = indexLists;
		indexLists = new byte[length + 1][];
		System.arraycopy(old, 0, indexLists, 0, length);
		indexLists[length] = indices;
	}
	public final void addGroup(byte[] data) {
		// The first group is stored by reference. Later calls copy every existing row and the new
		// data into fresh arrays.
		if (sequences != null) {
			byte[][] grown = new byte[sequences.length + 1][];
			for (int i = 0; i < sequences.length; i++) {
				grown[i] = new byte[sequences[i].length];
				System.arraycopy(sequences[i], 0, grown[i], 0, sequences[i].length);
			}
			sequences = grown;
			sequences[sequences.length - 1] = new byte[data.length];
			System.arraycopy(data, 0, sequences[sequences.length - 1], 0, data.length);
		} else {
			sequences = new byte[1][];
			sequences[0] = data;
		}
		System.gc();
	}
	public final void addFrameSequence(int index, byte[] data) {
		// With no table yet, data is appended as group 0 whatever index is. Otherwise it replaces
		// the row at index by reference, so index must be below sequences.length.
		if (sequences == null) {
			addGroup(data);
		} else {
			sequences[index] = data;
		}
	}
	public final void setAnim(int index) {
		// Sprites with at most one part stay on sequence 0.
		if (partCount <= 1) {
			return;
		}
		sequence = (short) index;
		// Keeps the current frame inside the new sequence: frame 5 on a 4-frame sequence becomes
		// 1.
		frame %= sequences[sequence].length;
	}
	public final void setPose(int seq, int f) {
		if (partCount <= 1) {
			return;
		}
		// Both values are stored as given, so f must be below that sequence's length before draw
		// or update index it.
		sequence = (short) seq;
		frame = (short) f;
	}
	/**
	 * This stops on the last frame and returns true there, while update wraps to 0.
	 */
	public final boolean stepFrame() {
		if (partCount <= 1) {
			return true;
		}
		if (frame < sequences[sequence].length - 1) {
			frame++;
			return false;
		}
		return true;
	}
	public final void update() {
		if (partCount <= 1) {
			return;
		}
		// Frames wrap: on a 3-frame sequence, successive calls give 1, 2, 0, 1.
		frame++;
		if (frame >= sequences[sequence].length) {
			frame = 0;
		}
	}
	public final void move() {
		posX += velX;
		posY += velY;
		// draw and the collision helpers read the rounded screenX and screenY, while posX and posY
		// keep the unrounded position.
		screenX = FixedMath.roundToInt(posX);
		screenY = FixedMath.roundToInt(posY);
	}
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		screenX = FixedMath.roundToInt(posX);
		screenY = FixedMath.roundToInt(posY);
	}
	public final void setScreenOrigin(int x, int y) {
		// The short casts make values outside the short range wrap before they are stored.
		adjustX = (short) x;
		adjustY = (short) y;
	}
	public final void addBox(int kind, int x, int y, int width, int height) {
		// Past 128 boxes the call is ignored. Below that, boxCount must stay under the boxLimit
		// passed to the constructor, which is the length of boxes.
		if (boxCount > 127) {
			return;
		}
		boxes[boxCount] = CollisionShape.createRect(kind, x, y, width, height);
		boxCount++;
	}
	public final void addFrameHitBox(int index, int kind, int x, int y, int width, int height) {
		// Overwrites a slot without changing boxCount.
		boxes[index] = CollisionShape.createRect(kind, x, y, width, height);
	}
	public final void addFrameAt(int index, int kind, int part) {
		// Takes the box from the part's stored offset and size, so it covers exactly where that
		// part draws.
		addFrameHitBox(index, kind, partOffsetX[part], partOffsetY[part], partWidths[part], partHeights[part]);
	}
	public final void setBoxAt(int index, CollisionShape box) {
		boxes[index] = box;
	}
	public final void setOffset(int x, int y) {
		offsetX = (short) x;
		offsetY = (short) y;
	}
	public final void draw(Graphics graphics) {
		if (active) {
			// Parts are drawn from the end of the index list to its start, so the list's first
			// part lands on top. Each is placed at screenX plus its own offset plus adjustX, and
			// the same for y.
			for (int i = indexLists[sequences[sequence][frame]].length - 1; i >= 0; i--) {
				int part = indexLists[sequences[sequence][frame]][i] & 0xff;
				host.drawImageRegion(graphics, partImages[part], screenX + partOffsetX[part] + adjustX, screenY + partOffsetY[part] + adjustY, partFlags[part]);
			}
		}
	}
	public static final boolean inside(Sprite sprite, int index, int x, int y, int width, int height) {
		// The sprite's box is moved by screenX and screenY and then tested against a rectangle
		// already given in screen coordinates.
		return CollisionShape.boxesOverlap(sprite.screenX + sprite.boxes[index].x, sprite.screenY + sprite.boxes[index].y, sprite.boxes[index].width, sprite.boxes[index].height, x, y, width, height);
	}
	public static final boolean collides(Sprite sprite, int index, Sprite other, int otherIndex) {
		return CollisionShape.overlaps(sprite.boxes[index], sprite.screenX, sprite.screenY, other.boxes[otherIndex], other.screenX, other.screenY, false);
	}
	public static final boolean boxesTouch(Sprite sprite, int index, Sprite other, int otherIndex) {
		// Same as collides except that it passes true as the last argument to
		// CollisionShape.overlaps.
		return CollisionShape.overlaps(sprite.boxes[index], sprite.screenX, sprite.screenY, other.boxes[otherIndex], other.screenX, other.screenY, true);
	}
	/**
	 * Part, box, index and sequence arrays are shared with the original, so addFrameHitBox on either
	 * affects both. Only the user data arrays are duplicated. posX and posY stay zero,
	 * so the first move on the copy recomputes screenX and screenY from there.
	 */
	public final Sprite copy() {
		Sprite copy;
		(copy = new Sprite()).host = host;
		copy.kind = kind;
		copy.facing = facing;
		copy.screenX = screenX;
		copy.screenY = screenY;
		copy.anchorX = anchorX;
		copy.anchorY = anchorY;
		copy.state = state;
		copy.offsetX = offsetX;
		copy.offsetY = offsetY;
		copy.solid = solid;
		copy.active = active;
		copy.looping = looping;
		copy.paused = paused;
		copy.mirrored = mirrored;
		copy.locked = locked;
		copy.adjustX = adjustX;
		copy.adjustY = adjustY;
		copy.partCount = partCount;
		copy.maxParts = maxParts;
		copy.partImages = partImages;
		copy.partFlags = partFlags;
		copy.partWidths = partWidths;
		copy.partHeights = partHeights;
		copy.partOffsetX = partOffsetX;
		copy.partOffsetY = partOffsetY;
		copy.boxCount = boxCount;
		copy.boxCapacity = boxCapacity;
		copy.boxes = boxes;
		copy.indexLists = indexLists;
		copy.sequences = sequences;
		copy.sequence = sequence;
		copy.frame = frame;
		if (data != null) {
			copy.data = new int[data.length];
			System.arraycopy(data, 0, copy.data, 0, data.length);
		}
		if (userDataB != null) {
			copy.userDataB = new int[userDataB.length];
			System.arraycopy(userDataB, 0, copy.userDataB, 0, userDataB.length);
		}
		if (userDataC != null) {
			copy.userDataC = new int[userDataC.length];
			System.arraycopy(userDataC, 0, copy.userDataC, 0, userDataC.length);
		}
		copy.velX = velX;
		copy.velY = velY;
		copy.extraG = extraG;
		copy.extraH = extraH;
		return copy;
	}
}
