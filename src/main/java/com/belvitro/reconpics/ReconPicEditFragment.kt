/*
 * Provides a screen for marking up one recon photo and discussing it in comments. onCreateView
 * inflates the binding, builds the mention tokenizer config and the tag-selection listener, sets
 * up the chat adapter, and loads comments when the picture has an id. Each onResume calls
 * setupView, which builds the PhotoEditor once, loads the image off the main thread, and wires the
 * tool, colour, undo/redo, save, delete and comment controls. Typing "#" or "@" in the comment box
 * flows through onQueryReceived and onReceiveSuggestionsResult into the mentions list, and picking
 * an entry records it in mentions for the next send. Saving writes the edited image to a new JPEG,
 * attaches it to reconPic, updates it through ReconPicManager, and then closes the screen.
 */
package com.belvitro.reconpics

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.dramerex.support.fragments.SupportAsyncFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belvitro.hailrecon.HailRecon
import com.belvitro.hailrecon.R
import com.belvitro.hailrecon.databinding.FragmentReconPicEditBinding
import com.belvitro.reconpics.base.doAsync
import com.belvitro.reconpics.holders.IncomingTextMessageViewHolder
import com.belvitro.reconpics.holders.OutcomingTextMessageViewHolder
import com.belvitro.reconpics.models.ReconPic
import com.belvitro.reconpics.models.ReconPicComment
import com.belvitro.reconpics.models.ReconPicMentionable
import com.belvitro.reconpics.models.ReconPicTagMention
import com.belvitro.reconpics.models.ReconPicUserMention
import com.belvitro.reconpics.services.ReconPicCommentManager
import com.belvitro.reconpics.services.ReconPicManager
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.SaveSettings
import ja.burhanrashid52.photoeditor.TextStyleBuilder
import ja.burhanrashid52.photoeditor.ViewType
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder
import ja.burhanrashid52.photoeditor.shape.ShapeType

import java.io.File
import java.io.IOException
import java.util.UUID

class ReconPicEditFragment : SupportAsyncFragment(),
    OnPhotoEditorListener,
    QueryTokenReceiver,
    SuggestionsResultListener,
    SuggestionsVisibilityManager {

    /**
     * The picture being edited, read when the view is created and on every setupView run. When it
     * is null, save, delete and send all return early, and the chat adapter gets a null sender id.
     */
    var reconPic: ReconPic? = null

    internal lateinit var binding: FragmentReconPicEditBinding
    /**
     * Created in onCreateView and handed to every ReconPicTagAdapter built later, so tapping a
     * suggestion row always lands in the same insert-and-record logic.
     */
    private var tagListener: TagSelectionListener? = null

    /**
     * The tint's default colour on this button serves as the current drawing colour: shape buttons
     * read it at click time and handleColorClick overwrites it.
     */
    private var btn_edit_color: ImageButton? = null

    /**
     * The tool menu and the colour menu take turns on screen; toggleColorMode shows exactly one of
     * them.
     */
    var layout_edit_menu_tools: View? = null
    var layout_edit_menu_colors: View? = null

    private var messagesList: MessagesList? = null
    private var adapter: ReconPicTagAdapter? = null
    private var messagesAdapter: MessagesListAdapter<ReconPicComment>? = null

    private var txt_message_input: MentionsEditText? = null
    private var mentions_list: RecyclerView? = null
    private var btn_message_send: ImageView? = null

    /**
     * Built in onCreateView and dereferenced with !! in setupView, so setupView relies on
     * onCreateView having run first.
     */
    private var config: WordTokenizerConfig? = null

    /**
     * Replaced from a background thread by refreshComments and read by onQueryReceived; both stay
     * empty until the first load finishes, so no suggestions appear before then.
     */
    private var tags: List<ReconPicTagMention> = emptyList()
    private var users: List<ReconPicUserMention> = emptyList()
    /**
     * Mentionables picked since the last send, kept free of duplicates, passed along with the
     * comment and cleared after each send.
     */
    private val mentions = arrayListOf<ReconPicMentionable>()

    private var mPhotoEditor: PhotoEditor? = null
    private var mProgressDialog: ProgressDialog? = null

    /**
     * Request code for the storage permission; onRequestPermissionsResult only acts on results
     * carrying this code.
     */
    val READ_WRITE_STORAGE = 52

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // setupView, saveImage and the listeners all use binding, so every one of them depends on
        // this assignment.
        binding = FragmentReconPicEditBinding.inflate(inflater, container, false)

        messagesList = binding.root.findViewById(R.id.messagesList)

        // Comma and space end a token. The huge threshold stops a query from starting after a run
        // of plain letters, so suggestions come only from the explicit characters.
        this.config = WordTokenizerConfig.Builder()
            .setWordBreakChars(", ")
            .setExplicitChars("#,@")
            .setThreshold(Int.MAX_VALUE)
            .build()

        this.tagListener = object : TagSelectionListener {
            override fun onTagSelected(suggestion: ReconPicMentionable) {
                // insertMention replaces the query token being typed with the chosen suggestion.
                // Swapping in an empty adapter and hiding suggestions then brings the message list
                // back.
                this@ReconPicEditFragment.txt_message_input?.insertMention(suggestion)
                this@ReconPicEditFragment.mentions_list?.swapAdapter(
                    ReconPicTagAdapter(arrayListOf()),
                    true
                )
                displaySuggestions(false)

                // This second insertMention finds the token already closed by the first and adds
                // nothing; the suggestion is added to mentions once, however often it is picked,
                // and a send clears the list.
                this@ReconPicEditFragment.txt_message_input?.insertMention(suggestion)
                this@ReconPicEditFragment.txt_message_input?.requestFocus()

                if (suggestion !in this@ReconPicEditFragment.mentions) this@ReconPicEditFragment.mentions.add(suggestion)
            }
        }

        // messagesList must already be found above, because initAdapter attaches the adapter to
        // it.
        initAdapter()

        // Only a stored picture has an id, and refreshComments dereferences reconPic!!.id, so a
        // new picture skips loading comments.
        if (reconPic?.id != null) {
            refreshComments()
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so all listeners are rebound and the image is reloaded each time.
        // The editor itself survives because setupView builds it only when mPhotoEditor is null.
        setupView()
    }


    private fun initAdapter() {
        // Text messages use the custom incoming and outgoing holders; comments whose author
        // matches the sender id given below are drawn with the outgoing layout.
        val holdersConfig = MessageHolders()
            .setIncomingTextConfig(
                IncomingTextMessageViewHolder::class.java,
                R.layout.item_custom_incoming_text_message,
                null
            ).setOutcomingTextConfig(
                OutcomingTextMessageViewHolder::class.java,
                R.layout.item_custom_outcoming_text_message
            )

        // reconPic?.userId is the sender id the chat list uses to tell the viewer's own comments
        // apart. The null image loader means no images are loaded for messages.
        messagesAdapter = MessagesListAdapter(reconPic?.userId, holdersConfig, null)
        messagesList?.setAdapter(messagesAdapter)
    }

    // Suggestions
    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {

        // The editor calls this whenever the tokenizer finds a query. Only a token that is exactly
        // the sign matches: "#" lists all tags and "@" all users, while "#ha" matches neither and
        // returns an empty list without changing the suggestions. Results are pushed straight into
        // onReceiveSuggestionsResult, and the returned names serve only as bucket labels.
        val buckets = mutableListOf<String>()

        if ("#" == queryToken.tokenString) {
            for (mention in tags) {
                buckets.add(mention.name)
            }
            onReceiveSuggestionsResult(SuggestionsResult(queryToken, tags), "tags")
        }

        if ("@" == queryToken.tokenString) {
            for (mention in users) {
                buckets.add(mention.name)
            }
            onReceiveSuggestionsResult(SuggestionsResult(queryToken, users), "users")
        }

        return buckets
    }

    // region [Toasts]
    protected fun showLoading(message: String) {
        // Each call builds a new non-cancelable dialog and overwrites mProgressDialog, so
        // hideLoading dismisses only the most recent one, and every path after showLoading must
        // reach hideLoading.
        ThreadUtils.runOnUiThread {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog?.setMessage(message)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.show()
        }
    }

    protected fun hideLoading() {
        ThreadUtils.runOnUiThread {
            mProgressDialog?.dismiss()
        }
    }

    protected fun showToast(message: String) {
        // Posted to the UI thread because callers include background callbacks from delete and
        // save.
        ThreadUtils.runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
    // endregion

    // region [Comments]
    // Fetch and set comments
    internal fun refreshComments() {
        // Both loads run inside doAsync off the main thread; only the adapter changes are posted
        // to the UI thread.
        doAsync {
            val comments =
                ReconPicCommentManager.getInstance(requireContext()).loadCommentsForReconPic(reconPic!!.id)
            val tagsAndUsers =
                ReconPicCommentManager.getInstance(requireContext()).loadTagsAndUsersForReconPic(reconPic!!.id)

            // tags and users are swapped here, so suggestions reflect this load from now on.
            this@ReconPicEditFragment.tags = tagsAndUsers.first
            this@ReconPicEditFragment.users = tagsAndUsers.second

            activity?.runOnUiThread {
                // Clearing first replaces the whole list rather than appending, so repeated
                // refreshes after each send do not duplicate comments.
                messagesAdapter?.clear()
                messagesAdapter?.addToEnd(comments.toList(), true)
                messagesList?.scrollToPosition(0)
            }
        }
    }
    // endregion

    private fun setupView() {
        // Resolve the image source: remote URL or local file
        val url = reconPic?.url ?: reconPic?.file?.toURI().toString()

        // Building the editor once keeps the drawn views and undo history across resumes; the
        // listener is attached at the same time.
        if (mPhotoEditor == null) {
            mPhotoEditor =
                PhotoEditor.Builder(requireContext(), binding.viewPhotoEditor)
                    .setPinchTextScalable(true)
                    .build() // build photo editor sdk
            mPhotoEditor!!.setOnPhotoEditorListener(this)
        }

        // Picasso's get() blocks, so it runs in doAsync, and the bitmap is posted back to the
        // view's thread before being set.
        doAsync {
            try {
                val bitmap: Bitmap = Picasso.get().load(url)
                    .placeholder(R.drawable.image_processing).get()

                binding.root.post {
                    binding.viewPhotoEditor.source!!.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                // A failed load leaves the editor without its image.
            }
        }

        layout_edit_menu_tools = binding.root.findViewById(R.id.edit_menu_tool_chooser)
        btn_edit_color = layout_edit_menu_tools?.findViewById(R.id.btn_edit_color)

        // Starts the brush in the colour shown on the colour button; without a tint the editor
        // keeps its own default.
        if (btn_edit_color?.imageTintList?.getDefaultColor() != null) {
            mPhotoEditor?.brushColor = btn_edit_color!!.imageTintList!!.defaultColor
        }

        // Pointer turns brush drawing off and highlights itself.
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_pointer)?.setOnClickListener {
            mPhotoEditor?.setBrushDrawingMode(false)
            toggleSelected(it)
        }

        // Each shape button turns drawing on and sets its shape in the colour button's current
        // tint, or black when there is none, read at the moment of the click.
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_arrow)?.setOnClickListener {
            mPhotoEditor?.setBrushDrawingMode(true)
            mPhotoEditor?.setShape(
                ShapeBuilder()
                    .withShapeType(ShapeType.Arrow())
                    .withShapeColor(btn_edit_color?.imageTintList?.defaultColor ?: Color.BLACK)
            )
            toggleSelected(it)
        }

        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_draw)?.setOnClickListener {
            mPhotoEditor?.setBrushDrawingMode(true)
            mPhotoEditor?.setShape(
                ShapeBuilder()
                    .withShapeType(ShapeType.Brush)
                    .withShapeColor(btn_edit_color?.imageTintList?.defaultColor ?: Color.BLACK)
            )
            toggleSelected(it)
        }

        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_circle)?.setOnClickListener {
            mPhotoEditor?.setBrushDrawingMode(true)
            mPhotoEditor?.setShape(
                ShapeBuilder()
                    .withShapeType(ShapeType.Oval)
                    .withShapeColor(btn_edit_color?.imageTintList?.defaultColor ?: Color.BLACK)
            )
            toggleSelected(it)
        }

        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_rect)?.setOnClickListener {
            mPhotoEditor?.setBrushDrawingMode(true)
            mPhotoEditor?.setShape(
                ShapeBuilder()
                    .withShapeType(ShapeType.Rectangle)
                    .withShapeColor(btn_edit_color?.imageTintList?.defaultColor ?: Color.BLACK)
            )
            toggleSelected(it)
        }

        // The text colour comes from the dialog's own picker, not from the colour button; the
        // entered text is added as a text view on the editor.
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_text)?.setOnClickListener {
            toggleSelected(it)
            mPhotoEditor?.setBrushDrawingMode(true)
            TextEditorDialogFragment2.show(activity)
                .setOnTextEditorListener { inputText, colorCode ->
                    val styleBuilder = TextStyleBuilder()
                    styleBuilder.withTextColor(colorCode)
                    mPhotoEditor!!.addText(inputText!!, styleBuilder)
                }
        }

        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_rotate)?.setOnClickListener {
            // Turns only the source image view by 90 degrees per tap; the value is not wrapped, so
            // four taps from 0 give 360.
            val currentRotation = binding.viewPhotoEditor.source?.rotation
            if (currentRotation != null) {
                binding.viewPhotoEditor.source?.rotation = currentRotation + 90
            }
        }

        binding.btnUndoPic.setOnClickListener {
            mPhotoEditor?.undo()
        }

        binding.btnRedoPic.setOnClickListener {
            mPhotoEditor?.redo()
        }

        // Save the Recon Pic
        binding.btnEditSave.setOnClickListener {
            saveImage()
        }

        // Delete the Recon Pic
        binding.btnDeletePic.setOnClickListener {
            // Deleting needs an active session. On success the callback switches to the UI thread
            // before finishing the host activity or popping two back-stack entries; on failure it
            // shows a toast.
            if (!HailRecon.isSessionActive()) {
                showToast("Please sign in to delete Recon Pics")
                return@setOnClickListener
            }

            val reconPic = reconPic ?: return@setOnClickListener
            ReconPicManager.getInstance(requireContext()).deleteReconPic(reconPic) { success ->
                if (success) {
                    ThreadUtils.runOnUiThread {
                        if (activity is ReconPicEditActivity) {
                            requireActivity().finish()
                        } else {
                            fragmentManager!!.popBackStack()
                            fragmentManager!!.popBackStack()
                        }
                    }
                } else {
                    showToast("Unable to delete Recon Pic")
                }
            }
        }

        // Comments bottom sheet
        val commentsSheet = view?.findViewById<View>(R.id.image_bottom_sheet) ?: return
        txt_message_input = commentsSheet.findViewById(R.id.txt_message_input)
        mentions_list = commentsSheet.findViewById(R.id.mentions_list)
        btn_message_send = commentsSheet.findViewById(R.id.btn_message_send)


        // Show/Hide comments
        val sheetBehaviour = BottomSheetBehavior.from(commentsSheet)

        // Collapsed with a peek height of 0 and not hideable, the sheet stays fully out of sight
        // until the comments button expands it.
        sheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        sheetBehaviour.peekHeight = 0
        sheetBehaviour.isHideable = false

        // A fresh tokenizer is built from the shared config on each resume and bound to the input
        // together with this fragment as query receiver and visibility manager.
        val wordTokenizer = WordTokenizer(this.config!!)
        txt_message_input?.setTokenizer(wordTokenizer)
        txt_message_input?.setQueryTokenReceiver(this)
        txt_message_input?.setSuggestionsVisibilityManager(this)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mentions_list?.setLayoutManager(layoutManager)

        // Starts with no suggestions; onReceiveSuggestionsResult replaces this adapter as queries
        // arrive.
        this.adapter = ReconPicTagAdapter(arrayListOf(), this.tagListener)
        mentions_list?.setAdapter(this.adapter)

        // Send comments
        btn_message_send?.setOnClickListener {
            // Sending needs a stored picture. The current mentions go with the text and are
            // cleared as soon as the call returns, while the callback reloads comments whatever
            // the outcome.
            val id = reconPic?.id ?: return@setOnClickListener
            val comment = txt_message_input?.text.toString()

            ReconPicCommentManager
                .getInstance(this.requireContext())
                .saveReconPicComment(id, comment, mentions) { reconPicComments, error ->
                    refreshComments()
                }
            mentions.clear()
        }

        // Show comments
        binding.btnCommentsPic.setOnClickListener {
            sheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // The colour button swaps the tool menu for the colour palette.
        btn_edit_color?.setOnClickListener {
            toggleColorMode(true)
        }

        layout_edit_menu_colors = binding.root.findViewById(R.id.edit_menu_color_chooser)

        // Each palette button carries its colour as its tint, which handleColorClick reads; all
        // eight buttons share that handler.
        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_black)?.setOnClickListener {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_blue)?.setOnClickListener {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_cyam)?.setOnClickListener {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_white)?.setOnClickListener {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_green)?.setOnClickListener {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_orange)?.setOnClickListener() {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_red)?.setOnClickListener() {
            handleColorClick(it)
        }

        layout_edit_menu_colors?.findViewById<ImageButton>(R.id.btn_edit_color_yellow)?.setOnClickListener() {
            handleColorClick(it)
        }
    }

    private fun handleColorClick(view: View) {
        // Takes the tapped button's tint colour as the brush colour and copies the tint onto the
        // colour button so later shape clicks pick it up, then returns to the tool menu. A view
        // that is not an ImageButton, or has no tint, returns early and leaves the palette
        // showing.
        val imageButton = view as? ImageButton ?: return

        val color: Int = imageButton.imageTintList?.defaultColor ?: return
        mPhotoEditor?.brushColor = color
        btn_edit_color?.imageTintList = imageButton.imageTintList

        this@ReconPicEditFragment.toggleColorMode(false)
    }

    private fun toggleColorMode(colorMode: Boolean) {
        layout_edit_menu_tools?.visibility = if (colorMode) View.GONE else View.VISIBLE
        layout_edit_menu_colors?.visibility = if (colorMode) View.VISIBLE else View.GONE
    }

    private fun toggleSelected(it: View) {
        // Marks the tapped tool green and resets the other five to transparent, so at most one of
        // these six shows as selected.
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_draw)?.setBackgroundResource(if (it.id == R.id.btn_edit_draw) R.color.green_color_picker else android.R.color.transparent)
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_arrow)?.setBackgroundResource(if (it.id == R.id.btn_edit_arrow) R.color.green_color_picker else android.R.color.transparent)
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_text)?.setBackgroundResource(if (it.id == R.id.btn_edit_text) R.color.green_color_picker else android.R.color.transparent)
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_circle)?.setBackgroundResource(if (it.id == R.id.btn_edit_circle) R.color.green_color_picker else android.R.color.transparent)
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_rect)?.setBackgroundResource(if (it.id == R.id.btn_edit_rect) R.color.green_color_picker else android.R.color.transparent)
        layout_edit_menu_tools?.findViewById<ImageButton>(R.id.btn_edit_pointer)?.setBackgroundResource(if (it.id == R.id.btn_edit_pointer) R.color.green_color_picker else android.R.color.transparent)
    }

    private fun saveImage() {
        // Saving needs a session and a picture. The captured reconPic is the same object as the
        // field, so setting file below changes the fragment's picture too.
        if (!HailRecon.isSessionActive()) {
            showToast("Please sign in to save Recon Pics")
            return
        }

        val reconPic = reconPic ?: return

        // On API 33 and later WRITE_EXTERNAL_STORAGE is no longer granted, so the check is skipped
        // there; below 33 a missing grant starts a request and the screen stays open with its
        // edits until onRequestPermissionsResult saves them.
        if (Build.VERSION.SDK_INT < 33 && !requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return
        } else {
            showLoading("Saving...")
            // Each save goes to a new random-named JPEG in the app's external files directory, so
            // earlier saves are never overwritten.
            val file = File(
                "${requireContext().getExternalFilesDir(null)}" + File.separator + UUID.randomUUID() + ".jpg"
            )

            try {
                file.createNewFile()
                // Keeping views after saving leaves the drawn marks editable if the save fails or
                // the screen stays open.
                val saveSettings = SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(true)
                    .build()

                mPhotoEditor?.saveAsFile(
                    file.getAbsolutePath(),
                    saveSettings,
                    object : PhotoEditor.OnSaveListener {
                        override fun onSuccess(imagePath: String) {
                            val savedFile = File(imagePath)

                            // The saved file is attached before the update, so ReconPicManager
                            // receives the new image with the picture.
                            reconPic.file = savedFile

                            ReconPicManager.getInstance(HailRecon.getInstance()!!)
                                .updateReconPic(
                                    reconPic
                                ) { updatedPic, error ->
                                    if (error != null) {
                                        hideLoading()
                                        showToast("Unable to save photo.")
                                        return@updateReconPic
                                    }

                                    if (updatedPic != null) {
                                        ThreadUtils.runOnUiThread {
                                            binding.viewPhotoEditor.source?.setImageURI(
                                                Uri.fromFile(
                                                    savedFile
                                                )
                                            )
                                            hideLoading()
                                        }
                                    } else {
                                        hideLoading()
                                    }

                                    if (activity is ReconPicEditActivity) {
                                        requireActivity().finish()
                                    } else {
                                        activity?.fragmentManager?.popBackStack()
                                    }
                                }
                        }

                        override fun onFailure(exception: Exception) {
                            exception.printStackTrace()
                            hideLoading()
                            showToast("Unable to save photo.")
                        }
                    })
            } catch (e: IOException) {
                e.printStackTrace()
                hideLoading()
                showToast("Unable to save photo.")
            }
        }
    }

    /**
     * Returns whether the permission is held now; when it is not, a request is started as well, so
     * false means a request is pending, not that the user refused.
     */
    private fun requestPermission(permission: String): Boolean {
        val isGranted =
            ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

        if (!isGranted) {
            requestPermissions(
                arrayOf(permission),
                READ_WRITE_STORAGE
            )
        }

        return isGranted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first permission's result is checked, because requestPermission asks for
        // exactly one.
        if (requestCode == READ_WRITE_STORAGE) {
            saveIfGranted(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0])
        }
    }

    /**
     * A grant re-enters saveImage, which repeats the session, picture and permission checks; a
     * refusal does nothing more.
     */
    private fun saveIfGranted(isGranted: Boolean, permission: String) {
        if (isGranted) {
            saveImage()
        }
    }

    /**
     * Editor view events need no handling here; these listener bodies are empty.
     */
    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {
    }

    override fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int) {
    }

    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {
    }

    override fun onStartViewChangeListener(viewType: ViewType) {
    }

    override fun onStopViewChangeListener(viewType: ViewType) {
    }

    override fun onTouchSourceImage(event: MotionEvent) {
    }

    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        // Builds a new adapter for each result and swaps it in; an empty result, such as before
        // tags have loaded, hides the list.
        val suggestions = result.suggestions
        this.adapter = ReconPicTagAdapter(result.suggestions, this.tagListener)

        mentions_list?.swapAdapter(this.adapter, true)
        this.displaySuggestions(suggestions.size > 0)
    }

    override fun displaySuggestions(display: Boolean) {
        // The mentions list and the message list share the same space, so showing one hides the
        // other.
        if (display) {
            mentions_list?.setVisibility(View.VISIBLE)
            messagesList?.setVisibility(View.GONE)
        } else {
            mentions_list?.setVisibility(View.GONE)
            messagesList?.setVisibility(View.VISIBLE)
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        // The mentions input asks this to learn whether suggestions are on screen; the answer is
        // the list's visibility.
        return mentions_list?.getVisibility() == View.VISIBLE
    }
}
