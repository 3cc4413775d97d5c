package coffee.liz.rookery.stats

/** Which records in [after] strictly beat the bests in [before]? Returns the list of records broken. */
fun newPersonalBests(before: StatSummary, after: StatSummary): List<PersonalBest> =
    after.lines.mapNotNull { line ->
        val cur = line.current ?: return@mapNotNull null
        // An unsolved current result is never reported as a record.
        if (cur == Long.MAX_VALUE) return@mapNotNull null
        // A kind absent from before has no prior best, so any solved result counts.
        val prev = before.line(line.kind)?.best
        // Strictly better if prev is null (first-ever result) or cur < prev.
        if (prev == null || cur < prev) PersonalBest(line.kind, cur, prev) else null
    }
