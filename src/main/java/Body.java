/**
 * Holds a body's shape, position and axis-aligned bounds, and leaves velocity, rotation and mass
 * to subclasses through abstract getters. attach must run before place, or place reports error 6.
 * place, moveBy and any later move call updateBounds, which rebuilds bounds as min x, min y, max
 * x, max y in world units.
 */
public abstract class Body {
	protected Engine world;
	public Shape shape;
	public int[] bounds;
	public Vec2 position;
	short halfWidth;
	short halfHeight;
	public int layer;
	public boolean rotated;

	public Body()
	{
		this.world = null;
		this.bounds = new int[4];
	}
	
	protected final void attach(Engine world, Shape shape, int halfWidth, int halfHeight)
	{
		this.world = world;
		this.halfWidth = (short) halfWidth;
		this.halfHeight = (short) halfHeight;
		this.shape = shape;
		// A null shape falls back to one shared default shape, created on first use, so every body
		// attached without a shape shares that instance.
		if(this.shape == null)
		{
			if (Shape.defaultShape == null)
			{
			    Shape.defaultShape = new Shape();
			}
			this.shape = Shape.defaultShape;
		}
	}

	public void place(Vec2 pos, int angle) {
		if (this.world == null)
		{
			Engine.error((byte) 6);
		}

		this.position = new Vec2(pos);

		updateBounds();
	}

	public final Vec2 getPosition() {
		return position;
	}

	public final void moveBy(Vec2 pos) {
		if (position == null) position = new Vec2();
		position.add(pos);
		updateBounds();
	}

	public final int[] getBounds() {
		return bounds;
	}


	public final void updateBounds() {
		
		if (rotated) {
			// rotate each point with the rotation matrix, then translate by the position
			bounds[0] = bounds[1] = Integer.MAX_VALUE;
			bounds[2] = bounds[3] = Integer.MIN_VALUE;
			
			Vec2[] points = shape.points;
			Rotation rot = getRotation();

			for (int i = 0; i < points.length; ++i) {
				Vec2 v = points[i];
				// Rotation entries carry 10 fractional bits, with 1024 as 1.0. The long product
				// avoids overflow and the shift by 10 restores the scale, so under the identity
				// matrix x = 3 gives (3*1024) >> 10 = 3.
				int x = (int) (( ((long)v.xComponent)*rot.matrix[0][0] + ((long)v.yComponent)*rot.matrix[0][1] ) >> 10)
						+ position.xComponent;
				int y = (int) (( ((long)v.xComponent)*rot.matrix[1][0] + ((long)v.yComponent)*rot.matrix[1][1] ) >> 10)
						+ position.yComponent;
				if(x < bounds[0]) bounds[0] = x;
				if(y < bounds[1]) bounds[1] = y;
				if(x > bounds[2]) bounds[2] = x;
				if(y > bounds[3]) bounds[3] = y;
			}
		} else {
			// Unrotated bodies skip the per-point work and add the shape's precomputed extents to
			// the position.
			int[] extents = shape.extents;
			bounds[0] = position.xComponent + extents[0];
			bounds[1] = position.yComponent + extents[1];
			bounds[2] = position.xComponent + extents[2];
			bounds[3] = position.yComponent + extents[3];
		}

	}

	public abstract Vec2 getVelocity();
	public abstract int getSpin();
	public abstract int getHeading();
	public abstract Rotation getRotation();
	public abstract int getInvMass();
	public abstract int getInvInertia();
	public abstract int getMass();

	/**
	 * These hooks default to allowing every contact, and touching does nothing until a subclass
	 * overrides them.
	 */
	public boolean collidesWith(Body other)
	{
		return true;
	}

	protected void onTouch()
	{

	}

	protected boolean canCollideAt(Body other, int normalX, int normalY)
	{
		return true;
	}
}
