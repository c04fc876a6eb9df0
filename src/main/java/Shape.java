/**
 * Describes the shape of an entity.
 * It is made up by several points and has an AABB (build from min/max coordinates)
 */
public final class Shape {

	/**
	 * Bounding box relative to the position: min x, min y, max x, max y
	 */
	public int[] extents;
	public Vec2[] points;
	
	long inertiaSum;
	long doubleArea;

	public Shape(Vec2[] points, boolean closed) {
		
		// (!) instance is now owner of the point array
		this.points = points;
		
		// A closed two-point shape with points opposite each other about the origin would give
		// zero cross products, so one point is moved off by 0.5.
		if (closed && this.points.length == 2 && this.points[0].xComponent == -this.points[1].xComponent && this.points[0].yComponent == -this.points[1].yComponent)
			this.points[0].add( 0x200/*0.5 in Qi10*/, 0x200/*0.5 in Qi10*/);

		inertiaSum = 0;
		doubleArea = 0;
		
		if (closed && this.points.length > 1) {
			long triAreaTimesTwo;
			
			// for each edge, take the triangle it forms with the origin:
			// sum up the absolute cross products, and the same weighted by
			// the squared-distance term of the edge's two vertices
			int i = points.length - 1;
			for (int j = 0; j < points.length; j++) {
				triAreaTimesTwo = points[i].crossScaled(points[j]);
				doubleArea += (triAreaTimesTwo >= 0 ? triAreaTimesTwo : -triAreaTimesTwo);
				long triContrib = points[i].dot(points[i]) + points[i].dot(points[j]) + points[j].dot(points[j]);
				// The product is shifted right by 10 to keep the result at the scale of
				// doubleArea.
				inertiaSum += ((triAreaTimesTwo >= 0 ? triAreaTimesTwo : -triAreaTimesTwo) * triContrib) >> 10;
				i = j;
			}
		}
		
		extents = new int[] { 0, 0, 0, 0 };
		computeBounds(closed);
	}
	
	public final void computeBounds(boolean closed) {
		if (closed) {
			// everything just needs to be inside a bounding circle
			int radius = 0;
			for (int i = 0; i < points.length; i++) {
				int length = points[i].length();
				if (radius < length)
					radius = length;
			}
			
			// add a fixed margin
			radius += 0x800/*2 in Qi10*/; 

			extents[2] = extents[3] = radius;
			extents[0] = extents[1] = -radius;
			return;
		}
		
		// Starts at 0, so open-shape extents always contain the origin.
		extents[2] = extents[3] = extents[1] = extents[0] = 0;
		for (int i = 0; i < points.length; i++) {
			extents[0] = (extents[0] < points[i].xComponent ? extents[0] : points[i].xComponent);
			extents[1] = (extents[1] < points[i].yComponent ? extents[1] : points[i].yComponent);
			extents[2] = (extents[2] > points[i].xComponent ? extents[2] : points[i].xComponent);
			extents[3] = (extents[3] > points[i].yComponent ? extents[3] : points[i].yComponent);
		}
	}

	/**
	 * An empty shape with zero area, used by Body when none is given.
	 */
	Shape()
	{
		doubleArea = 0;
		inertiaSum = 0;
		points = new Vec2[] {};
		extents = new int[] { 0, 0, 0, 0 };
	}
	
	static Shape defaultShape = null;
}
