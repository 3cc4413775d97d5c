package coffee.liz.rookery.bld

/** The 24 whole-cube rotations, as move strings. */
val WHOLE_CUBE_ROTATIONS: List<String> = listOf("", "x", "x2", "x'", "z", "z'")
    .flatMap { up -> listOf("", "y", "y2", "y'").map { (up + " " + it).trim() } }
