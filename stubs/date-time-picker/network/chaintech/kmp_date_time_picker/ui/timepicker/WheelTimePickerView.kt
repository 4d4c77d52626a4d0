// Stand-in for the kmp-date-time-picker library, which no reachable registry serves: a dialog
// that picks hour and minute within minTime..maxTime, with only the parameters the app passes.
package network.chaintech.kmp_date_time_picker.ui.timepicker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalTime
import network.chaintech.kmp_date_time_picker.utils.DateTimePickerView

/**
 * The stub ignores dateTimePickerView, dragHandle and rowCount's visible-row meaning and always
 * opens an AlertDialog. In the library, dateTimePickerView chooses between a bottom sheet and a
 * dialog.
 */
@Composable
fun WheelTimePickerView(
    modifier: Modifier = Modifier,
    title: String,
    doneLabel: String,
    titleStyle: TextStyle,
    doneLabelStyle: TextStyle,
    minTime: LocalTime,
    maxTime: LocalTime,
    showTimePicker: Boolean,
    rowCount: Int,
    shape: Shape,
    dateTimePickerView: DateTimePickerView,
    height: Dp,
    dragHandle: @Composable () -> Unit,
    onDoneClick: (LocalTime) -> Unit,
    onDismiss: () -> Unit
) {
    if (!showTimePicker) return
    var picked by remember { mutableStateOf(maxTime) }
    fun pick(hour: Int, minute: Int) {
        picked = LocalTime(hour, minute).coerceIn(minTime, maxTime)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = shape,
        title = { Text(title, style = titleStyle) },
        text = {
            Row(modifier.height(height), horizontalArrangement = Arrangement.Center) {
                Wheel(minTime.hour..maxTime.hour, picked.hour, height / rowCount) { pick(it, picked.minute) }
                Text(":", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.headlineSmall)
                val minutes = (if (picked.hour == minTime.hour) minTime.minute else 0)..
                    (if (picked.hour == maxTime.hour) maxTime.minute else 59)
                Wheel(minutes, picked.minute, height / rowCount) { pick(picked.hour, it) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDoneClick(picked) }) { Text(doneLabel, style = doneLabelStyle) }
        }
    )
}

/** One column of values; the picked one is bold and coloured, a click picks another. */
@Composable
private fun Wheel(values: IntRange, selected: Int, rowHeight: Dp, onPick: (Int) -> Unit) {
    val state = rememberLazyListState((selected - values.first).coerceAtLeast(0))
    LazyColumn(Modifier.width(56.dp), state) {
        items(values.toList()) { value ->
            val isSelected = value == selected
            Text(
                value.toString().padStart(2, '0'),
                Modifier.height(rowHeight).clickable { onPick(value) }.padding(8.dp),
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
