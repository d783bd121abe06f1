@file:JvmName("PreviewModelKt")

package online.cyradex.android

/**
 * Chat ids key the drafts, pins and unread sets; id 0 is the local notes chat.
 */
val previewChats = listOf(
    PreviewChat(0, "Избранное", "", "Личные заметки на этом устройстве", "", 0, false, 0xFFC9F27B),
    PreviewChat(1, "Алина", "АЛ", "Давай сохраним этот момент ✨", "12:42", 2, false, 0xFFE8DDCF),
    PreviewChat(2, "Дизайн-команда", "ДК", "Маша: обновила концепцию", "12:30", 8, true, 0xFFDBE8DC),
    PreviewChat(3, "Максим", "МА", "Увидимся у набережной?", "11:54", 0, false, 0xFFDDE6ED),
    PreviewChat(4, "CYRADEX • команда", "K", "Место для ваших людей", "10:20", 0, true, 0xFFE5E8CA),
    PreviewChat(5, "Выходные", "ВЫ", "Саша: я за поездку в горы", "Вчера", 3, false, 0xFFEADDCB),
)
