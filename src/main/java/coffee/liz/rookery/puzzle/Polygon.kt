package coffee.liz.rookery.puzzle

class Polygon(val points: List<V3>) {
    /**
     * This is the vertex average, not the area centroid, and it is fixed at construction.
     */
    val centroid: V3 = points.fold(V3.ZERO) { a, p -> a + p } * (1.0 / points.size)
    /**
     * It uses the first three vertices, so their winding sets its sign.
     */
    val normal: V3 get() = (points[1] - points[0]).cross(points[2] - points[0]).unit()

    val area: Double get() {
        var acc = V3.ZERO
        // Summing edge cross products gives twice the vector area; a unit square sums to length 2,
        // so its area is 1.
        for (i in points.indices) acc += points[i].cross(points[(i + 1) % points.size])
        return acc.length / 2
    }

    /** Sutherland–Hodgman clip of this polygon by the plane n·p = c into the part above
     *  and the part below; points within eps of the plane go to both parts.
     *  Parts with fewer than 3 points or near-zero area are null. */
    fun split(n: V3, c: Double, eps: Double = 1e-9): Pair<Polygon?, Polygon?> {
        val a = ArrayList<V3>(); val b = ArrayList<V3>()
        for (i in points.indices) {
            val p = points[i]; val q = points[(i + 1) % points.size]
            val dp = p.dot(n) - c; val dq = q.dot(n) - c
            if (dp >= -eps) a.add(p)
            if (dp <= eps) b.add(p)
            // An endpoint within eps was already added to both parts, so only strict crossings add
            // a new point.
            if ((dp > eps && dq < -eps) || (dp < -eps && dq > eps)) {
                // The signs differ here, so dp - dq is nonzero and t lies in (0, 1).
                val t = dp / (dp - dq)
                val x = p + (q - p) * t
                a.add(x); b.add(x)
            }
        }
        fun mk(ps: List<V3>): Polygon? = if (ps.size >= 3) Polygon(ps).takeIf { it.area > 1e-7 } else null
        return mk(a) to mk(b)
    }

    fun map(f: (V3) -> V3): Polygon = Polygon(points.map(f))

    /** Polygon scaled toward its centroid. */
    fun inset(k: Double): Polygon = map { centroid + (it - centroid) * k }
}
