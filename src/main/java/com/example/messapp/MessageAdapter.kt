/*
 * Turns a fixed list of ChatMessage into RecyclerView rows for a chat screen. A date separator row
 * goes in wherever the calendar day changes, and messages whose kind is "call" become call-log
 * rows. currentItems builds this flat list once and caches it. Every adapter callback and position
 * helper reads that cache, so refresh must be called after the backing list changes. bindMessage
 * styles a message row: checks, reply quote, text, exactly one kind of attachment, group sender
 * info, alignment, bubble colours, reactions and a long-press menu. Nothing here edits messages;
 * user actions go out only through the onReply, onCopy, onDelete and onReaction callbacks.
 */
package com.example.messapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.imageview.ShapeableImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MessageAdapter(
    private val messages: List<ChatMessage>,
    private val currentUser: String,
    private val isGroup: Boolean = false,
    private val getDisplayName: (String) -> String = { it },
    private val getAvatarUrl: (String) -> String? = { null },
    private val onReply: (ChatMessage) -> Unit = {},
    private val onCopy: (ChatMessage) -> Unit = {},
    private val onDelete: (ChatMessage) -> Unit = {},
    private val onReaction: (ChatMessage, String) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Row model behind every adapter position. Message and Call wrap the same ChatMessage and
    // differ only in which holder draws them. Date carries a label that was computed when the list
    // was built.
    private sealed class Item {
        data class Message(val msg: ChatMessage) : Item()
        data class Call(val msg: ChatMessage) : Item()
        data class Date(val label: String) : Item()
    }

    // Кэш списка элементов (сообщения + разделители дат).
    private var cachedItems: List<Item>? = null

    // Dropping the cache makes the next currentItems call rebuild it from messages. Without this,
    // an added or removed message would leave the old count and positions in place, and binding
    // could hit the wrong item.
    fun refresh() {
        cachedItems = null
        notifyDataSetChanged()
    }

    /** Id сообщения на позиции [position].
     *  Для разделителей даты вернёт null. */
    fun messageIdAt(position: Int): Long? =
        when (val item = currentItems().getOrNull(position)) {
            is Item.Message -> item.msg.id
            is Item.Call -> item.msg.id
            else -> null
        }

    /** Индекс сообщения (а не элемента-разделителя) на позиции [position]. */
    fun messageIndexAt(position: Int): Int {
        // Counts Message and Call items strictly before position, which gives the message's index
        // in messages with date rows skipped. Example: items [Date, Msg, Msg, Date, Msg] and
        // position 4 count two messages, so the result is 2. A position past the end is clamped to
        // the item count, and a negative one returns 0.
        var count = 0
        for (i in 0 until position.coerceAtMost(currentItems().size)) {
            when (currentItems()[i]) {
                is Item.Message, is Item.Call -> count++
                else -> {}
            }
        }
        return count
    }

    /** Позиция (индекс в адаптере) сообщения с id [id], либо -1. */
    fun positionOfMessageId(id: Long): Int =
        currentItems().indexOfFirst {
            // Call rows match by id too. The result is -1 when no message or call carries that id.
            when (it) {
                is Item.Message -> it.msg.id == id
                is Item.Call -> it.msg.id == id
                else -> false
            }
        }

    /** Позиция (индекс в адаптере) элемента, соответствующего [index]-му сообщению. */
    fun positionOfMessageIndex(index: Int): Int {
        // Inverse of messageIndexAt. The counter starts at -1 so the first message item makes it
        // 0. With [Date, Msg, Msg, Date, Msg], index 2 is reached at position 4. An index beyond
        // the last message falls through and returns -1.
        if (index < 0) return -1
        var count = -1
        for (i in currentItems().indices) {
            when (currentItems()[i]) {
                is Item.Message, is Item.Call -> {
                    count++
                    if (count == index) return i
                }
                else -> {}
            }
        }
        return -1
    }

    // Walks messages in their given order and adds a Date item before the first message and
    // whenever the day key differs from the previous message's. Day changes are judged only
    // between neighbours, so a day that reappears after another day gets a second separator. An
    // empty messages list yields an empty item list and no separators.
    private fun currentItems(): List<Item> = cachedItems ?: run {
        val items = mutableListOf<Item>()
        var lastDay: String? = null
        for (msg in messages) {
            val day = dayKey(msg.timestamp)
            if (day != lastDay) {
                items.add(Item.Date(labelFor(msg.timestamp)))
                lastDay = day
            }
            // Звонки рисуются отдельным типом строки — в стиле журнала звонков.
            if (msg.kind == "call") items.add(Item.Call(msg)) else items.add(Item.Message(msg))
        }
        // The list is stored before it is returned, so later calls reuse it until refresh clears
        // it.
        items.also { cachedItems = it }
    }

    // Key joins the year and the day of year in the device's default time zone. Only equality
    // between keys matters, so no padding is needed. Including the year keeps the same day number
    // in different years apart.
    private fun dayKey(timestamp: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = timestamp }
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
    }

    // Labels are relative to the moment the list is built. Same year and day gives "Сегодня", the
    // day before gives "Вчера", other days in the current year use the short format, and earlier
    // years add the year. Labels live in the cache, so they change at midnight only after refresh.
    private fun labelFor(timestamp: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = timestamp }
        val today = Calendar.getInstance()
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        ) return "Сегодня"

        // Subtracting a day on a clone lets Calendar roll back across the year boundary. On
        // January 1 "yesterday" therefore becomes the last day of the previous year, not day 0.
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        ) return "Вчера"

        return if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            dateFormatShort.format(Date(timestamp))
        } else {
            dateFormatFull.format(Date(timestamp))
        }
    }

    // View type ids are produced by getItemViewType and switched on in onCreateViewHolder. Any
    // type that is neither message nor call inflates the date separator layout.
    companion object { private const val TYPE_MESSAGE = 0
        private const val TYPE_DATE = 1

        private const val TYPE_CALL = 2
        /** Быстрые реакции для меню сообщения. */
        private val REACTION_EMOJIS = listOf(
            "👍", "❤️", "🔥", "🥰", "👏", "😂", "😮", "💯"
        )
        // Адрес сервера — к нему дописываются относительные пути картинок
        // вида "/static/uploads/x.jpg".
        private const val BASE_URL = "https://chat-host.example"

        /**
         * Shared SimpleDateFormat instances are used only from bind code. Time follows the default
         * locale, while date labels always use Russian month names.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateFormatFull = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        private val dateFormatShort = SimpleDateFormat("d MMMM", Locale("ru"))}

    // --- View holders ---

    class CallVH(view: View) : RecyclerView.ViewHolder(view) {
        val imageCallIcon: ImageView = view.findViewById(R.id.imageCallIcon)
        val textCallLabel: TextView = view.findViewById(R.id.textCallLabel)
        val textCallTime: TextView = view.findViewById(R.id.textCallTime)
    }

    class DateVH(view: View) : RecyclerView.ViewHolder(view) {
        val textDate: TextView = view.findViewById(R.id.textDate)
    }

    // Holders are recycled across messages, so bindMessage sets or hides every view it uses on
    // each bind. Skipping a view would leave data from an earlier message on screen.
    inner class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        val row: LinearLayout = view.findViewById(R.id.messageRow)
        // Аватар собеседника (только в групповом чате, только для входящих).
        val avatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val column: LinearLayout = view.findViewById(R.id.messageColumn)
        val container: View = view.findViewById(R.id.messageContainer)
        val textMessage: TextView = view.findViewById(R.id.textMessage)
        val textTime: TextView = view.findViewById(R.id.textTime)
        // Галочки статуса доставки/прочтения справа-снизу пузыря (только своим).
        val imageChecks: ImageView = view.findViewById(R.id.imageChecks)
        // Одиночная картинка (когда imageUrls пустой).
        val imageMessage: ShapeableImageView = view.findViewById(R.id.imageMessage)
        // Альбом из нескольких картинок (коллаж).
        val albumContainer: LinearLayout = view.findViewById(R.id.albumContainer)
        val albumTopRow: LinearLayout = view.findViewById(R.id.albumTopRow)
        val albumBottomRow: LinearLayout = view.findViewById(R.id.albumBottomRow)
        val albumCell4: FrameLayout = view.findViewById(R.id.albumCell4)
        val albumMore: TextView = view.findViewById(R.id.albumMore)
        /**
         * Four collage cells in a fixed order. bindAlbum shows index 3 together with albumCell4
         * and the albumMore overlay.
         */
        val albumImages: List<ShapeableImageView> = listOf(
            view.findViewById(R.id.albumImage0),
            view.findViewById(R.id.albumImage1),
            view.findViewById(R.id.albumImage2),
            view.findViewById(R.id.albumImage3),
        )
        // Карточка файла-вложения. По нажатию открываем
        // системным обработчиком через ACTION_VIEW.
        val fileContainer: LinearLayout = view.findViewById(R.id.fileContainer)
        val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
        val fileNameText: TextView = view.findViewById(R.id.fileNameText)
        val fileSizeText: TextView = view.findViewById(R.id.fileSizeText)
        val fileOpenButton: ImageView = view.findViewById(R.id.fileOpenButton)
        val senderRow: LinearLayout = view.findViewById(R.id.senderRow)
        val textSenderName: TextView = view.findViewById(R.id.textSenderName)
        // Значок отправителя рядом с его именем (группы).
        val senderBadgeContainer: LinearLayout = view.findViewById(R.id.senderBadgeContainer)
        val replyContainer: LinearLayout = view.findViewById(R.id.replyContainer)
        val replyName: TextView = view.findViewById(R.id.replyName)
        val replyText: TextView = view.findViewById(R.id.replyText)
        // Чипы реакций под пузырём.
        val reactionGroup: ChipGroup = view.findViewById(R.id.reactionGroup)
    }

    // --- RecyclerView ---

    override fun getItemViewType(position: Int): Int = when (currentItems()[position]) {
        is Item.Message -> TYPE_MESSAGE
        is Item.Call -> TYPE_CALL
        is Item.Date -> TYPE_DATE
    }

    // The first call to any of these overrides builds the item cache.
    override fun getItemCount(): Int = currentItems().size

    // Layouts are inflated with attachToRoot false because RecyclerView attaches the row itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            TYPE_MESSAGE -> {
                val view = inflater.inflate(R.layout.item_message, parent, false)
                MessageVH(view)
            }

            TYPE_CALL -> {
                val view = inflater.inflate(R.layout.item_call_log, parent, false)
                CallVH(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.item_date_separator, parent, false)
                DateVH(view)
            }
        }
    }

    // The casts rely on getItemViewType and onCreateViewHolder agreeing, so each item kind always
    // receives the holder class made for its type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = currentItems()[position]) {
            is Item.Message -> {
                bindMessage(holder as MessageVH, item.msg)
            }

            is Item.Call -> {
                bindCall(holder as CallVH, item.msg)
            }

            is Item.Date -> {
                (holder as DateVH).textDate.text = item.label
            }
        }
    }

    /** Строка журнала звонков. По ней не нажимаем и не
     *  открываем меню. */
    private fun bindCall(holder: CallVH, msg: ChatMessage) {
        // callLogInfo turns sender, status and duration, seen from currentUser, into the label
        // text and the missed flag used below.
        val info = callLogInfo(msg.fromUser, msg.callStatus, msg.callDuration, currentUser)
        holder.textCallLabel.text = info.label
        holder.textCallTime.text = timeFormat.format(Date(msg.timestamp))

        val ctx = holder.itemView.context
        val missedColor = ContextCompat.getColor(ctx, R.color.call_missed)

        // Missed takes precedence over direction, so a missed call gets the missed icon whoever
        // placed it. Otherwise the sender decides between the outgoing and incoming icons.
        holder.imageCallIcon.setImageResource(when {
            info.missed -> R.drawable.ic_call_missed
            msg.fromUser == currentUser -> R.drawable.ic_call_outgoing
            else -> R.drawable.ic_call_incoming
        })

        // Красим пропущенный звонок красным, обычный — нейтральным
        // цветом вторичного текста.
        val tint = if (info.missed) missedColor
            else MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorOnSurfaceVariant)
        // The colours come from theme attributes of itemView, so they follow the active light or
        // dark theme on every bind.
        holder.imageCallIcon.imageTintList = ColorStateList.valueOf(tint)
        holder.textCallLabel.setTextColor(if (info.missed) missedColor
            else MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorOnSurface))
        holder.textCallTime.setTextColor(if (info.missed) missedColor
            else MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorOnSurfaceVariant))

        // У звонков нет контекстного меню — гасим долгое нажатие и клики.
        holder.itemView.setOnLongClickListener(null)
        // setOnLongClickListener marks the view long-clickable even when given null, so the flag
        // is cleared after that call; the order of these two lines matters.
        holder.itemView.isLongClickable = false
        holder.itemView.setOnClickListener(null)
    }

    // Binds one text, image, album or file message. Every branch resets the views it does not use,
    // because the holder may come from a different kind of message.
    private fun bindMessage(holder: MessageVH, msg: ChatMessage) {
        val isMine = msg.fromUser == currentUser

        val screenWidth = holder.itemView.context.resources.displayMetrics.widthPixels
        // Caps the text width at 65% of the screen width in pixels, e.g. 1080 px gives 702 px. It
        // is read on each bind, so a rotation applies at the next bind.
        holder.textMessage.maxWidth = (screenWidth * 0.65).toInt()

        // Время в углу пузыря; галочки своим стоят в отдельной иконке
        // справа-снизу пузыря, а не в тексте времени.
        holder.textTime.text = timeFormat.format(Date(msg.timestamp))

        if (isMine) {
            // В группах статус прочтения не показываем.
            val read = !isGroup && msg.isRead == true
            holder.imageChecks.visibility = View.VISIBLE
            holder.imageChecks.setImageResource(
                if (read) R.drawable.ic_msg_check_double else R.drawable.ic_msg_check
            )
            holder.imageChecks.contentDescription = if (read) "Прочитано" else "Отправлено"
            val checksColor = ContextCompat.getColor(
                holder.itemView.context,
                if (read) R.color.check_read else R.color.time_on_out
            )
            holder.imageChecks.imageTintList = ColorStateList.valueOf(checksColor)
            // An unread single check is drawn at 65% opacity; a read double check is fully opaque.
            holder.imageChecks.alpha = if (read) 1f else 0.65f
        } else {
            holder.imageChecks.visibility = View.GONE
            holder.imageChecks.contentDescription = null
        }

        // Правый отступ текста оставляет место под время (и галочки у своих).
        val endPaddingPx = (if (!isMine) 38 else if (isGroup) 52 else 58) *
            holder.itemView.resources.displayMetrics.density
        holder.textMessage.setPadding(
            holder.textMessage.paddingLeft,
            holder.textMessage.paddingTop,
            endPaddingPx.toInt(),
            holder.textMessage.paddingBottom
        )

        // The quote needs both a replyToId and something to show. The shown name falls back from
        // display name to replyToUser to an empty string.
        if (msg.replyToId != null &&
            (msg.replyToText != null || msg.replyToImageUrl != null)
        ) {
            holder.replyContainer.visibility = View.VISIBLE
            holder.replyName.text = msg.replyToDisplayName ?: msg.replyToUser ?: ""
            // Если у цитируемого сообщения есть картинка, показываем "📷 Фото".
            holder.replyText.text = when {
                // A non-blank image URL wins over text, so a quoted photo with a caption still
                // reads as a photo.
                !msg.replyToImageUrl.isNullOrBlank() -> "📷 Фото"
                else -> msg.replyToText ?: ""
            }
        } else {
            holder.replyContainer.visibility = View.GONE
        }

        // Текстовое тело.
        holder.textMessage.visibility =
            if (!msg.text.isNullOrBlank()) View.VISIBLE else View.GONE
        // Text is assigned even when hidden, so a null text clears what a previous message left.
        holder.textMessage.text = msg.text

        // Вложения: приоритет — альбом (imageUrls), затем файл, затем
        // одиночная imageUrl. Если ничего нет — ImageView скрываем.
        val albumUrls = msg.imageUrls
        val hasAlbum = !albumUrls.isNullOrEmpty()
        val hasFile = !msg.fileUrl.isNullOrBlank()

        // Exactly one attachment view stays visible. An album hides the single image and the file
        // card, a file hides the single image, and otherwise the image shows only if imageUrl
        // resolves.
        if (hasAlbum) {
            holder.imageMessage.visibility = View.GONE
            holder.fileContainer.visibility = View.GONE
            holder.albumContainer.visibility = View.VISIBLE
            // hasAlbum guarantees a non-null list here. Blank entries are dropped by resolveUrl,
            // so resolved can be shorter than imageUrls.
            val resolved = albumUrls!!.mapNotNull(::resolveUrl)
            bindAlbum(holder, resolved)
        } else {
            holder.albumContainer.visibility = View.GONE

            if (hasFile) {
                // Сообщение несёт файл-вложение. imageMessage прячем, а под
                // текст встаёт карточка с названием/размером/кнопкой открытия.
                holder.imageMessage.visibility = View.GONE
                bindFile(holder, msg)
            } else {
                holder.fileContainer.visibility = View.GONE
                val fullUrl = resolveUrl(msg.imageUrl)
                if (fullUrl != null) {
                    holder.imageMessage.visibility = View.VISIBLE
                    // Loads the image with Coil, showing the launcher icon while loading and on
                    // failure.
                    holder.imageMessage.load(fullUrl) {
                        placeholder(R.mipmap.ic_launcher_round)
                        error(R.mipmap.ic_launcher_round)
                    }
                    // Открываем картинку на весь экран.
                    holder.imageMessage.setOnClickListener {
                        openFullscreen(it.context, fullUrl)
                    }
                } else {
                    holder.imageMessage.visibility = View.GONE
                }
            }
        }

        // Групповой чат: показываем ник и аватар отправителя над входящим
        // сообщением. Для своих никакой подписи и аватарки нет.
        if (isGroup && !isMine) {
            // Avatar and sender row appear only for incoming messages in a group.
            holder.avatar.visibility = View.VISIBLE
            holder.senderRow.visibility = View.VISIBLE
            // Аватар отправителя через общий AvatarHelper.
            AvatarHelper.loadAvatar(
                holder.avatar,
                msg.fromUser,
                getDisplayName(msg.fromUser),
                getAvatarUrl(msg.fromUser)
            )
            holder.textSenderName.text = getDisplayName(msg.fromUser)
            // В классическом дизайне при светлой теме ник делаем цветом текста,
            // иначе — тоном из AvatarHelper.
            val ctx = holder.itemView.context
            // classicLight is true only when the classic design is on and the configuration's
            // night bits say not night. In that case the name uses the theme's text colour instead
            // of the per-user colour.
            val classicLight = SessionManager(ctx).isClassicDesign() &&
                (ctx.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_NO
            holder.textSenderName.setTextColor(
                if (classicLight) MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorOnSurface)
                else AvatarHelper.colorFor(msg.fromUser)
            )

            // Значок отправителя рядом с именем.
            BadgeHelper.renderBadges(
                holder.senderBadgeContainer,
                listOfNotNull(msg.fromUserEquippedBadge),
                14
            )
        } else {
            // Both views are hidden for own messages and for private chats, so an avatar from a
            // recycled group row never lingers.
            holder.avatar.visibility = View.GONE
            holder.senderRow.visibility = View.GONE
            // Переиспользуем ViewHolder — значок прошлого отправителя убираем.
            holder.senderBadgeContainer.removeAllViews()
        }

        // Выравнивание ряда аватар+колонка и самой колонки (правый край — свои).
        val rowLp = holder.row.layoutParams as FrameLayout.LayoutParams
        // Row gravity moves the whole avatar plus column block inside its FrameLayout parent.
        // Column gravity then aligns the bubble and reactions within that column.
        rowLp.gravity = if (isMine) Gravity.END else Gravity.START
        holder.row.layoutParams = rowLp
        holder.column.gravity = if (isMine) Gravity.END else Gravity.START

        // Фон пузыря: исходящие (справа) и входящие (слева).
        val bubbleRes = if (isMine)
            R.drawable.message_bubble_out
        else
            R.drawable.message_bubble_in

        // The bubble background is set again on every bind, so a recycled holder switches side and
        // shape along with the message.
        holder.container.setBackgroundResource(bubbleRes)

        // В классическом дизайне фон исходящего пузыря красим тинтом
        // в классический синий.
        val sm = SessionManager(holder.itemView.context)
        val classic = sm.isClassicDesign()
        // Only own messages in the classic design get the blue tint; incoming bubbles keep their
        // drawable colour.
        if (isMine && classic) {
            holder.container.background?.let {
                DrawableCompat.setTintList(
                    it,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(holder.itemView.context, R.color.classic_blue)
                    )
                )
            }
        }

        // Цвет времени — под текущий фон пузыря.
        // В классическом дизайне исходящий пузырь синий, поэтому время белое.
        holder.textTime.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                when {
                    // Cases are checked in order: white on the classic blue bubble first, then the
                    // outgoing time colour, then the incoming one.
                    isMine && classic -> R.color.white
                    isMine -> R.color.time_on_out
                    else -> R.color.time_on_in
                }
            )
        )
        holder.textMessage.setTextColor(
            ContextCompat.getColor(holder.itemView.context, R.color.message_text)
        )

        // Реакции под пузырём + долгое нажатие → меню действий.
        bindReactions(holder, msg)
        // The menu is anchored to the bubble container, not the whole row. Returning true consumes
        // the long press so no click fires after it.
        holder.itemView.setOnLongClickListener {
            showMessageMenu(holder.container, msg)
            true
        }
    }

    /** Чипы реакций под сообщением: нажатие на чип передаёт реакцию в onReaction. */
    private fun bindReactions(holder: MessageVH, msg: ChatMessage) {
        // Chips from the previous message bound to this holder are removed before new ones are
        // added.
        holder.reactionGroup.removeAllViews()
        // Entries with a blank emoji or a count of zero or less are dropped. If none remain, the
        // whole group is hidden and no chips are built.
        val reactions = msg.reactions.filter { it.emoji.isNotBlank() && it.count > 0 }
        if (reactions.isEmpty()) {
            holder.reactionGroup.visibility = View.GONE
            return
        }
        val ctx = holder.itemView.context
        // Размеры чипа задаём в пикселях через density.
        val d = ctx.resources.displayMetrics.density
        // Converts dp to pixels by truncating, e.g. 7 dp at density 2.75 is 19.25, giving 19 px.
        fun dp(v: Int) = (v * d).toInt()

        val cSurfaceVariant = MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorSurfaceVariant)
        val cOnSurface = MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorOnSurface)
        val cPrimary = MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorPrimary)

        for (r in reactions) {
            // A reaction counts as mine when currentUser is among its users. Such chips get a
            // primary fill at alpha 60 of 255, a 1 dp stroke and primary text.
            val mine = r.users.contains(currentUser)
            val chip = Chip(ctx).apply {
                setText("${r.emoji} ${r.count}")
                textSize = 13f
                isCheckable = false
                isClickable = true
                // Компактный чип: низкий и тонкий
                // (без дефолтного Material-минимума и широких полей).
                chipMinHeight = dp(28).toFloat()
                chipCornerRadius = dp(14).toFloat()
                chipStartPadding = dp(7).toFloat()
                chipEndPadding = dp(8).toFloat()
                chipBackgroundColor = ColorStateList.valueOf(
                    if (mine) ColorUtils.setAlphaComponent(cPrimary, 60) else cSurfaceVariant
                )
                // Контур только у своих реакций (подсветка).
                chipStrokeWidth = if (mine) dp(1).toFloat() else 0f
                // The stroke colour is always set, but a width of 0 keeps it invisible on other
                // users' reactions.
                chipStrokeColor = ColorStateList.valueOf(cPrimary)
                setTextColor(if (mine) cPrimary else cOnSurface)
                // The accessibility text names the reacting users when the list is non-empty, e.g.
                // "👍, 2: a, b".
                contentDescription = if (r.users.isEmpty())
                    "${r.emoji}, ${r.count}"
                else
                    "${r.emoji}, ${r.count}: ${r.users.joinToString(", ")}"
                // The chip only reports the emoji to onReaction. Nothing here changes the counts;
                // new values appear only after messages change and the rows are rebound.
                setOnClickListener { onReaction(msg, r.emoji) }
            }
            holder.reactionGroup.addView(chip)
        }
        holder.reactionGroup.visibility = View.VISIBLE
    }

    /**
     * Приводит ссылку, которую пришлёт бэк, к полному URL'у:
     *   - "http://…"/"https://…"  — уже полная, отдаём как есть;
     *   - "/static/uploads/x.jpg" — добавляем origin;
     *   - "static/uploads/x.jpg"  — добавляем origin и "/".
     * Для пустой ссылки возвращает null.
     */
    private fun resolveUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val t = raw.trim()
        if (t.startsWith("http://") || t.startsWith("https://")) return t
        if (t.startsWith("/")) return BASE_URL + t
        return "$BASE_URL/" + t
    }

    /** Открывает полноэкранный просмотр картинки ([FullscreenImageActivity]). */
    private fun openFullscreen(context: Context, url: String) {
        // The resolved URL travels in the "IMAGE_URL" extra.
        context.startActivity(
            Intent(context, FullscreenImageActivity::class.java)
                .putExtra("IMAGE_URL", url)
        )
        // The fade transition is applied right after startActivity and only when the context is an
        // Activity, since that method exists only on Activity.
        if (context is Activity) {
            context.overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out
            )
        }
    }

    /**
     * Раскладывает картинки по коллажу:
     *   1 — одна на всю ширину;
     *   2 — две в ряд;
     *   3 — две сверху + одна широкая снизу;
     *  4+ — две сверху + две снизу, на 4-й ячейке "+N" для оставшихся.
     */
    private fun bindAlbum(holder: MessageVH, urls: List<String>) {
        // Сбрасываем состояние повторно используемых ячеек.
        for (iv in holder.albumImages) iv.visibility = View.GONE
        // Resets the collage before laying it out: all cells hidden and both rows visible. The
        // branches below then re-show only what they need.
        holder.albumCell4.visibility = View.GONE
        holder.albumMore.visibility = View.GONE
        holder.albumTopRow.visibility = View.VISIBLE
        holder.albumBottomRow.visibility = View.VISIBLE

        val density = holder.itemView.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()

        // Ячейка коллажа: ширина, высота в dp, вес и зазор слева.
        fun cell(view: View, width: Int, heightDp: Int, weight: Float = 0f, gap: Boolean = false) {
            // Width is either MATCH_PARENT for a single cell or 0 with a weight. Two weight-1
            // cells in one row therefore split it evenly.
            val lp = LinearLayout.LayoutParams(width, dp(heightDp))
            if (weight > 0f) lp.weight = weight
            // The 2 dp left margin is the gap before the second cell of a row.
            if (gap) lp.setMargins(dp(2), 0, 0, 0)
            view.layoutParams = lp
            view.visibility = View.VISIBLE
        }

        // Chooses the layout from the number of resolved URLs. Every count of four or more uses
        // the 2 + 2 grid.
        when (urls.size) {
            1 -> {
                // Одна ячейка на всю ширину, без нижнего ряда.
                holder.albumBottomRow.visibility = View.GONE
                cell(holder.albumImages[0], ViewGroup.LayoutParams.MATCH_PARENT, 180)
            }
            2 -> {
                // Обе ячейки в верхнем ряду, нижний скрываем.
                holder.albumBottomRow.visibility = View.GONE
                cell(holder.albumImages[0], 0, 120, 1f)
                cell(holder.albumImages[1], 0, 120, 1f, gap = true)
            }
            3 -> {
                // Верх — две ячейки, низ — одна широкая.
                cell(holder.albumImages[0], 0, 110, 1f)
                cell(holder.albumImages[1], 0, 110, 1f, gap = true)
                // The third image fills the whole bottom row alone.
                cell(holder.albumImages[2], ViewGroup.LayoutParams.MATCH_PARENT, 110)
            }
            else -> {
                // Верх — 2 ячейки, низ — 2. Для 5+ последняя показывает "+N".
                cell(holder.albumImages[0], 0, 110, 1f)
                cell(holder.albumImages[1], 0, 110, 1f, gap = true)
                cell(holder.albumImages[2], 0, 110, 1f)

                // The fourth cell's size is set on the albumCell4 FrameLayout that sits in the
                // row, and the image inside it is just made visible.
                holder.albumCell4.visibility = View.VISIBLE
                val cellLp = LinearLayout.LayoutParams(0, dp(110), 1f).apply {
                    setMargins(dp(2), 0, 0, 0)
                }
                holder.albumCell4.layoutParams = cellLp
                holder.albumImages[3].visibility = View.VISIBLE
                // The overlay counts the images not shown, e.g. 7 URLs give "+3" on the fourth
                // cell.
                if (urls.size > 4) {
                    holder.albumMore.text = "+${urls.size - 4}"
                    holder.albumMore.visibility = View.VISIBLE
                }
            }
        }

        // Загрузка и клик: первые 4 ячейки открывают свой URL, overlay (+N)
        // открывает первую картинку альбома.
        for ((i, iv) in holder.albumImages.withIndex()) {
            // Only the first four URLs are loaded and made clickable. Cells without a URL are
            // skipped, so they keep no new listener.
            val url = urls.getOrNull(i) ?: continue
            iv.load(url) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
            iv.setOnClickListener { openFullscreen(it.context, url) }
        }
        // The "+N" overlay opens the first album image rather than any of the hidden ones.
        holder.albumMore.setOnClickListener { openFullscreen(it.context, urls.first()) }
    }

    /**
     * Привязывает файл-вложение: название, размер, иконка по MIME
     * и открытие ссылки fileUrl во внешнем приложении через ACTION_VIEW. Если обработчика
     * нет — сообщаем Toast'ом.
     */
    private fun bindFile(holder: MessageVH, msg: ChatMessage) {
        holder.fileContainer.visibility = View.VISIBLE

        // A null MIME type becomes empty, which selects the document icon. Video and audio are
        // picked by their type prefix.
        val mime = msg.fileMime.orEmpty()
        val iconRes = when {
            mime.startsWith("video/") -> R.drawable.ic_play
            mime.startsWith("audio/") -> R.drawable.ic_mic
            else -> R.drawable.ic_document
        }
        holder.fileIcon.setImageResource(iconRes)

        val tint = MaterialColors.getColor(holder.itemView, com.google.android.material.R.attr.colorPrimary)
        holder.fileIcon.imageTintList = ColorStateList.valueOf(tint)
        holder.fileOpenButton.imageTintList = ColorStateList.valueOf(tint)

        // Falls back to "Файл" when no name is given. humanSize returns an empty string when the
        // size is null.
        holder.fileNameText.text = msg.fileName ?: "Файл"
        holder.fileSizeText.text = humanSize(msg.fileSize)

        // Without a resolvable URL the card still shows its name and size, but the method returns
        // before any open handler is attached.
        val url = resolveUrl(msg.fileUrl) ?: return

        val openFile: (View) -> Unit = { v ->
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(url), mime.ifBlank { "*/*" })
                // Разрешаем приложению-обработчику чтение URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // The chooser always asks the user to pick an app. When no activity can start,
                // ActivityNotFoundException is caught and a Toast is shown instead of crashing.
                v.context.startActivity(Intent.createChooser(intent, "Открыть файл"))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(v.context, "Нет приложения для открытия файла", Toast.LENGTH_SHORT).show()
            }
        }

        holder.fileContainer.setOnClickListener { openFile(it) }
        holder.fileOpenButton.setOnClickListener { openFile(it) }
    }

    /** Читаемый размер файла для подписи на карточке вложения. */
    private fun humanSize(bytes: Long?): String {
        // Uses binary units with one decimal, formatted in the default locale. Examples: null
        // gives "", 512 gives "512 Б", 1536 gives "1.5 КБ", and 5,000,000 is about 4.77 and gives
        // "4.8 МБ". Exactly 1024 bytes already switches to КБ.
        val b = bytes ?: return ""
        return when {
            b < 1024 -> "$b Б"
            b < 1024 * 1024 -> String.format(Locale.getDefault(), "%.1f КБ", b / 1024.0)
            b < 1024L * 1024 * 1024 -> String.format(Locale.getDefault(), "%.1f МБ", b / (1024.0 * 1024.0))
            else -> String.format(Locale.getDefault(), "%.1f ГБ", b / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * Меню действий по долгому нажатию: реакции + Ответить/Копировать/Удалить,
     * во всплывающем окне под сообщением.
     */
    private fun showMessageMenu(anchor: View, msg: ChatMessage) {
        // The popup's whole view tree is rebuilt on every long press from theme colours resolved
        // at the anchor.
        val ctx = anchor.context
        val d = ctx.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val cSurface = MaterialColors.getColor(anchor, com.google.android.material.R.attr.colorSurface)
        val cOnSurface = MaterialColors.getColor(anchor, com.google.android.material.R.attr.colorOnSurface)

        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(6))
        }
        // Общий ripple-фон для ячеек реакций и строк действий.
        val ripple = TypedValue()
        // Resolving the attribute with references followed gives the theme's selectable background
        // as a resource id. That id is used for each emoji cell and each action row.
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)

        // Ряд реакций эмодзи сверху. Тап передаёт реакцию и закрывает меню.
        val reactionRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        for (emoji in REACTION_EMOJIS) {
            val cell = TextView(ctx).apply {
                text = emoji
                textSize = 21f
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                setBackgroundResource(ripple.resourceId)
            }
            // Each emoji cell is fixed at 34 × 38 dp, so eight cells need 272 dp. The horizontal
            // scroll lets narrower popups still reach every emoji.
            reactionRow.addView(cell, LinearLayout.LayoutParams(dp(34), dp(38)))
        }
        val scroll = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(reactionRow)
        }
        column.addView(scroll)

        // Тонкий разделитель между реакциями и действиями.
        val divider = View(ctx)
        divider.setBackgroundColor(ColorUtils.setAlphaComponent(cOnSurface, 40))
        column.addView(
            divider,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                topMargin = dp(4)
                bottomMargin = dp(4)
            }
        )

        // Declared before the click listeners so their closures can dismiss the window. It is
        // assigned only after the window is created, and the listeners run only after it is shown.
        var popup: PopupWindow? = null

        // Listeners are attached by index, relying on child i of reactionRow having been added for
        // REACTION_EMOJIS[i] in the loop above.
        REACTION_EMOJIS.forEachIndexed { index, emoji ->
            reactionRow.getChildAt(index).setOnClickListener {
                popup?.dismiss()
                onReaction(msg, emoji)
            }
        }

        // Быстрые действия — полноширинные текстовые строки.
        fun addAction(label: String, action: () -> Unit) {
            val row = TextView(ctx).apply {
                text = label
                textSize = 15f
                setTextColor(cOnSurface)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                isClickable = true
                isFocusable = true
                setBackgroundResource(ripple.resourceId)
                // The popup is dismissed before the action runs, so a callback that changes or
                // rebinds the list does not leave a stale menu open.
                setOnClickListener { popup?.dismiss(); action() }
            }
            column.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Reply and delete are always offered; copy appears only when the message has non-blank
        // text.
        addAction("Ответить") { onReply(msg) }
        // Копировать только для сообщений, у которых есть текст.
        if (!msg.text.isNullOrBlank()) addAction("Копировать") { onCopy(msg) }
        addAction("Удалить") { onDelete(msg) }

        // The popup is focusable, so it takes input and closes on back. With isOutsideTouchable, a
        // tap outside closes it too. The rounded surface-coloured background and 8 dp elevation
        // give it its card look.
        val window = PopupWindow(column, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(cSurface)
            })
            isOutsideTouchable = true
            elevation = dp(8).toFloat()
        }
        popup = window
        // Своё сообщение — меню по правому краю, чужое — по левому.
        val gravity = if (msg.fromUser == currentUser) Gravity.END else Gravity.START
        // Drops 4 dp below the bubble, aligned to its right edge for own messages and its left
        // edge for others, matching the bubble's side.
        window.showAsDropDown(anchor, 0, dp(4), gravity)
    }
}
