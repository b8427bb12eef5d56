/*
 * Renders a month calendar of games: upcoming and played games are merged, placed on local dates
 * in the given time zone, and grouped into a day-to-games map. The top-level composable owns two
 * pieces of state, the displayed month and the selected day, and passes them down with callbacks
 * that update them. MonthHeader steps the month, MonthCard draws a Sunday-first grid from
 * daysInMonthGrid and reports taps, and SelectedDaySection lists the tapped day's games. Tapping a
 * listed game hands it to the caller's onSelectGame.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.displayLabel
import com.selvivia.forcescore.compose.gameSystemBrandColor
import com.selvivia.forcesmodels.AppCopy

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_arrow_back_24
import forces.forcescore.generated.resources.symbol_casino_24
import forces.forcescore.generated.resources.symbol_chevron_right_24
import forces.forcescore.generated.resources.symbol_clock_loader_40_24
import forces.forcescore.generated.resources.symbol_flag_24

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Clock
import kotlin.time.Instant

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Month calendar for the games screen: a grid of the displayed month with each game's date marked,
 * prev/next month navigation, and the selected day's games listed underneath.
 */
@Composable
fun SharedGameCalendarView(
    upcomingGames: List<GameVO>,
    playedGames: List<GameVO>,
    onSelectGame: (GameVO) -> Unit,
    modifier: Modifier = Modifier,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    // Computed once per time zone, so recomposition reuses the same date instead of reading the
    // clock again.
    val today = remember(timeZone) { todayLocalDate(timeZone) }
    // Always day 1 of a month, so stepping by one month never has to clamp a day, e.g. the 1st of
    // month 3 minus one month is the 1st of month 2.
    var displayedMonth by remember { mutableStateOf(LocalDate(today.year, today.monthNumber, 1)) }
    // Independent of displayedMonth: paging months keeps the selection, so the section below can
    // show a day outside the visible grid.
    var selectedDay by remember { mutableStateOf(today) }

    // playedAt is epoch milliseconds; games without one are not placed on the calendar.
    val gamesByDay = remember(upcomingGames, playedGames, timeZone) {
        (upcomingGames + playedGames)
            .mapNotNull { game -> game.playedAt?.let { localDateOf(it, timeZone) to game } }
            .groupBy({ it.first }, { it.second })
    }

    // Header, grid and day list share one scroll state, so they scroll together rather than
    // separately.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Only the month changes on navigation; selectedDay and gamesByDay are left as they are.
        MonthHeader(
            displayedMonth = displayedMonth,
            onPrevious = { displayedMonth = displayedMonth.minus(1, DateTimeUnit.MONTH) },
            onNext = { displayedMonth = displayedMonth.plus(1, DateTimeUnit.MONTH) },
        )
        // Each cell looks up its own games in gamesByDay, so a day with no entry shows no pip.
        MonthCard(
            displayedMonth = displayedMonth,
            selectedDay = selectedDay,
            today = today,
            gamesByDay = gamesByDay,
            onSelectDay = { selectedDay = it },
        )
        // Upcoming games come before played ones here, because groupBy keeps the order of the
        // concatenated input; a game present in both lists appears twice.
        SelectedDaySection(
            selectedDay = selectedDay,
            games = gamesByDay[selectedDay].orEmpty(),
            onSelectGame = onSelectGame,
        )
    }
}

/**
 * Round-trips through epoch milliseconds, which drops sub-millisecond precision but leaves the
 * calendar date unchanged.
 */
private fun todayLocalDate(timeZone: TimeZone): LocalDate =
    Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
        .toLocalDateTime(timeZone).date

/**
 * The date depends on the zone: the same instant can fall on different days in zones on either
 * side of UTC.
 */
private fun localDateOf(epochMs: Long, timeZone: TimeZone): LocalDate =
    Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone).date

/**
 * Arrow, centred title, arrow; the title's weight takes all width the two fixed 36.dp buttons
 * leave.
 */
@Composable
private fun MonthHeader(displayedMonth: LocalDate, onPrevious: () -> Unit, onNext: () -> Unit) {
    // horizontalArrangement has no visible effect here because the weighted title fills the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Both arrows get a null content description, so screen readers announce no label for
        // them.
        MonthNavButton(Res.drawable.symbol_arrow_back_24, null, onPrevious)
        Text(
            monthTitle(displayedMonth),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // The forward arrow uses the chevron icon, while the back arrow uses the arrow icon.
        MonthNavButton(Res.drawable.symbol_chevron_right_24, null, onNext)
    }
}

/**
 * A 36.dp circular tap target with an 18.dp tinted icon centred in it.
 */
@Composable
private fun MonthNavButton(icon: DrawableResource, contentDescription: String?, onClick: () -> Unit) {
    // clip comes before background and clickable so both the tint and the touch ripple follow the
    // circle.
    Box(
        modifier = Modifier.size(36.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Needs at least 12 month names ordered from January, since month number n reads index n - 1;
 * month 3 reads index 2.
 */
private fun monthTitle(displayedMonth: LocalDate): String =
    AppCopy.gamesCalendarMonthNames[displayedMonth.monthNumber - 1] + " " + displayedMonth.year

/**
 * Header labels and day rows use the same 4.dp spacing and weight(1f) per slot, so label columns
 * line up with day columns.
 */
@Composable
private fun MonthCard(
    displayedMonth: LocalDate,
    selectedDay: LocalDate,
    today: LocalDate,
    gamesByDay: Map<LocalDate, List<GameVO>>,
    onSelectDay: (LocalDate) -> Unit,
) {
    // Translucent rounded card behind the whole grid.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The grid starts on Sunday, so these labels must be seven entries in Sunday-first
                // order to match the columns.
                AppCopy.gamesCalendarWeekdayLabels.forEach { label ->
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // chunked(7) always yields full weeks because daysInMonthGrid pads to a multiple of 7.
            daysInMonthGrid(displayedMonth).chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Every slot, null or not, gets a weighted Box, so padding slots still take up
                    // a column and keep later days aligned.
                    week.forEach { day ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Null padding slots stay empty and cannot be tapped.
                            if (day != null) {
                                DayCell(
                                    day = day,
                                    isToday = day == today,
                                    isSelected = day == selectedDay,
                                    games = gamesByDay[day].orEmpty(),
                                    onClick = { onSelectDay(day) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The full month as a Sunday-first list, with leading/trailing `null`s padding it to whole weeks
 * of 7 so each day lands in its weekday column.
 */
private fun daysInMonthGrid(displayedMonth: LocalDate): List<LocalDate?> {
    // Normalises to the 1st even if the passed date is a later day.
    val firstOfMonth = LocalDate(displayedMonth.year, displayedMonth.monthNumber, 1)
    val firstOfNextMonth = firstOfMonth.plus(1, DateTimeUnit.MONTH)
    // Gives the month length, from 28 to 31, without a lookup table.
    val daysInMonth = firstOfMonth.daysUntil(firstOfNextMonth)
    // kotlinx DayOfWeek counts from MONDAY = 0 to SUNDAY = 6, so this equals (ordinal + 1) % 7: a
    // month starting Wednesday (2) gets 3 leading blanks, one starting Sunday gets 0.
    val leading = (firstOfMonth.dayOfWeek.ordinal - DayOfWeek.SUNDAY.ordinal + 7) % 7
    val days = ArrayList<LocalDate?>()
    repeat(leading) { days += null }
    for (offset in 0 until daysInMonth) days += firstOfMonth.plus(offset, DateTimeUnit.DAY)
    // Trailing blanks finish the last week: a 31-day month starting Saturday has 6 + 31 = 37
    // slots, padded to 42, six rows.
    while (days.size % 7 != 0) days += null
    return days
}

/**
 * Marks today with a border, the selected day with a fill, and both with bold primary-coloured
 * text.
 */
@Composable
private fun DayCell(
    day: LocalDate,
    isToday: Boolean,
    isSelected: Boolean,
    games: List<GameVO>,
    onClick: () -> Unit,
) {
    // A day that is both today and selected shows both the fill and the border.
    val highlighted = isToday || isSelected
    val background = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.Transparent
    val borderModifier = if (isToday) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)) else Modifier
    // Order matters: clip before background and border keeps them rounded, clickable after them
    // clips the ripple, and padding last stays inside the tap area.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .then(borderModifier)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            day.dayOfMonth.toString(),
            color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (highlighted) FontWeight.Black else FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // At most one pip regardless of game count; the 5.dp slot is kept even when empty.
        Box(modifier = Modifier.size(5.dp), contentAlignment = Alignment.TopStart) {
            // One played game is enough for full opacity; otherwise the pip is drawn at 0.55
            // alpha.
            if (games.isNotEmpty()) {
                val hasPlayed = games.any { GameStatus.fromDb(it.status) == GameStatus.PLAYED }
                // Colour comes from the first game whose system has a brand colour, falling back
                // to the theme primary when none do.
                val pipColor = games.firstNotNullOfOrNull { gameSystemBrandColor(it.gameSystem) }
                    ?: MaterialTheme.colorScheme.primary
                Box(
                    modifier = Modifier.size(5.dp).clip(CircleShape)
                        .background(if (hasPlayed) pipColor else pipColor.copy(alpha = 0.55f)),
                )
            }
        }
    }
}

/**
 * Title plus either an empty-state line or one tappable row per game, in the order gamesByDay
 * holds them.
 */
@Composable
private fun SelectedDaySection(
    selectedDay: LocalDate,
    games: List<GameVO>,
    onSelectGame: (GameVO) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The date text is passed into an AppCopy formatter instead of being shown as is.
        Text(
            AppCopy.gamesCalendarSelectedDayTitle(selectedDayTitle(selectedDay)),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // Shown both for days with no games and for days whose games all lack playedAt.
        if (games.isEmpty()) {
            Text(
                "No games on this day.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            games.forEach { game ->
                SelectedDayGameRow(game, onClick = { onSelectGame(game) })
            }
        }
    }
}

/**
 * Month name plus day of month without a year, using the same index rule as monthTitle.
 */
private fun selectedDayTitle(day: LocalDate): String =
    AppCopy.gamesCalendarMonthNames[day.monthNumber - 1] + " " + day.dayOfMonth

@Composable
private fun SelectedDayGameRow(game: GameVO, onClick: () -> Unit) {
    // Read once and used for both the icon and the label below.
    val status = GameStatus.fromDb(game.status)
    // Icon per game status.
    val icon = when (status) {
        // The when has no else branch, so a new status value needs an icon here before this
        // compiles.
        GameStatus.PLAYING -> Res.drawable.symbol_casino_24
        GameStatus.PLAYED -> Res.drawable.symbol_flag_24
        GameStatus.PLANNED -> Res.drawable.symbol_clock_loader_40_24
    }
    // The whole card is the tap target, and it reports the full GameVO to the caller.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        // Icon circle, weighted text column, then chevron; the weight keeps the chevron pinned to
        // the right edge.
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Status icon in a small circle.
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so the title and status text carry the
                // meaning.
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Title above a dimmed status label.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Uses the default text colour, while the status line below is dimmed to 0.6
                // alpha.
                Text(gameTitle(game), style = MaterialTheme.typography.bodyMedium)
                Text(
                    status.displayLabel,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Trailing chevron.
            Icon(
                painter = painterResource(Res.drawable.symbol_chevron_right_24),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
    }
}
