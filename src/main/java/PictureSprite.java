/*
 * Image drawable placed at its entity's world position plus an offset. layout takes the offset and
 * frame size from the image or from a resource record, then shifts the offset by the anchor bits;
 * setImageId loads the image and runs layout again. paint draws at the top-left anchor and, when a
 * listener is set, sends it message 105 while a drag is inside the hit area or else inside the
 * drawn image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PictureSprite extends Drawable
{
	public final void layout()
	{
		this.offset.x = 0;
		this.offset.y = 0;
		this.size.x = this.image.getWidth();
		this.size.y = this.image.getHeight();
		// Unless option 4096 is set, a record overrides the offset and the frame size; with the
		// static mirrored flag the x offset is flipped inside the frame, e.g. frame 40, offset 5
		// and image 20 give 15.
		if (!this.hasOption(4096)) {
			// optional record: offset x/y followed by the frame width/height
			DataInputStream readStream = ResourceCache.findRecord(this.imageId);
			if (readStream != null) {
				try {
					this.offset.x = readStream.readShort();
					this.offset.y = readStream.readShort();
					this.size.x = readStream.readShort();
					this.size.y = readStream.readShort();
					if (mirrored) {
						this.offset.x = this.size.x - this.offset.x - this.image.getWidth();
					}
					readStream.close();
				}
				catch (Exception ex) {}
			}
		}
		// These bits equal Graphics HCENTER, RIGHT, VCENTER and BOTTOM; anchor 3 on a 40 by 30
		// frame gives an offset of -20, -15.
		if ((this.anchor & 0x1) != 0x0) {
			this.offset.x -= this.size.x >> 1;
		}
		if ((this.anchor & 0x8) != 0x0) {
			this.offset.x -= this.size.x;
		}
		if ((this.anchor & 0x2) != 0x0) {
			this.offset.y -= this.size.y >> 1;
		}
		if ((this.anchor & 0x20) != 0x0) {
			this.offset.y -= this.size.y;
		}
	}

	final void setImageId(final short imageId) {
		this.imageId = imageId;
		if (this.imageId >= 0) {
			this.image = ResourceCache.getImage(this.imageId);
			this.layout();
		}
	}

	/**
	 * x and y are added after layout, so a later setImageId, which runs layout again, drops them.
	 */
	PictureSprite(final short imageId, final int anchor, final int x, final int y) {
		this.anchor = anchor;
		this.setImageId(imageId);
		this.offset.x += x;
		this.offset.y += y;
		this.behaviorType = 13;
	}

	PictureSprite(final short imageId, final int anchor, final boolean mirror) {
		this(imageId, anchor, 0, 0);
		// Only the pixels are flipped; the offset from layout changes only through the static
		// mirrored flag.
		if (mirror) {
			this.image = Image.createImage(ResourceCache.getImage(imageId), 0, 0, ResourceCache.getImage(imageId).getWidth(), ResourceCache.getImage(imageId).getHeight(), Sprite.TRANS_MIRROR);
		}
	}

	PictureSprite(final short imageId, final int n, final int n2) {
		this(imageId, n2, 0, 0);
	}

	/**
	 * Passes anchor 3, so PictureSprite(imageId) centres the image on the entity; the extra int
	 * here and the middle one of the three-argument constructor are not used.
	 */
	private PictureSprite(final short imageId, final int n) {
		this(imageId, 0, 3);
	}

	PictureSprite(final short imageId) {
		this(imageId, 0);
	}

	PictureSprite() {
		this((short)(-1));
	}

	final void removeFrom(final Entity entity) {
		super.removeFrom(entity);
		this.image = null;
	}

	final void paint(final Entity entity, final Graphics graphics) {
		this.drawPos.set(entity.getWorldPosition().x + this.offset.x, entity.getWorldPosition().y + this.offset.y);
		graphics.drawImage(this.image, this.drawPos.x, this.drawPos.y, 20);
		if (this.listener != null) {
			int n;
			int n2;
			int n3;
			int n4;
			// The hit area is relative to the entity's world position, not to the drawn image.
			if (this.hitArea != null) {
				n = entity.getWorldPosition().x + this.hitArea[0];
				n2 = entity.getWorldPosition().y + this.hitArea[1];
				n3 = this.hitArea[2];
				n4 = this.hitArea[3];
			}
			else {
				n = this.drawPos.x;
				n2 = this.drawPos.y;
				n3 = this.image.getWidth();
				n4 = this.image.getHeight();
			}
			if (PointerInput.isInside(n, n2, n3, n4) && entity != null && entity.isActive()) {
				this.listener.onMessage(entity, 105);
			}
		}
	}

	final PictureSprite setListener(final Listener listener) {
		this.listener = listener;
		return this;
	}

	final PictureSprite setHitArea(final int n, final int n2, final int n3, final int n4) {
		(this.hitArea = new int[4])[0] = n;
		this.hitArea[1] = n2;
		this.hitArea[2] = n3;
		this.hitArea[3] = n4;
		return this;
	}

	final void attach(final Entity entity) {
	}

	private short imageId = -1;
	private Point drawPos = new Point();
	private Point offset = new Point();
	private Point size = new Point();
	public static boolean mirrored = false;
	private Listener listener;
	private int[] hitArea;
	public int anchor;
	private Image image;

	static PictureSprite fromNode(final Entity entity) {
		return (PictureSprite)entity.findBehavior((byte)13);
	}
}
