package net.draretec.tv.ui.main

/** The top tabs, in display order, with their labels. */
enum class Tab(val label: String) { Search("Search"), Home("Home"), Series("Series"), Movies("Movies"), Anime("Anime"), MyList("My List"), Account("Account") }
