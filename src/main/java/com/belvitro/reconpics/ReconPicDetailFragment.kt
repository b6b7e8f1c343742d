/*
 * Shows one recon pic with pinch-zoom, a share action, a hand-off to the edit screen and a
 * bottom-sheet comment thread in which typing # or @ offers tag or user suggestions. Assigning
 * reconPic starts a background download that writes the image to a JPEG file, and sharing uses
 * that file. onCreateView builds the tokenizer config and the tag listener before setupView runs,
 * because setupView reads both; onResume runs setupView again. The mentions editor calls
 * onQueryReceived, which hands a result to onReceiveSuggestionsResult, which swaps the suggestion
 * adapter and calls displaySuggestions to switch between the suggestion list and the messages
 * list.
 */
package com.belvitro.reconpics

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.dramerex.support.fragments.SupportAsyncFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belvitro.hailrecon.HailRecon
import com.belvitro.hailrecon.R
import com.belvitro.hailrecon.activities.ReconMarkerActivity
import com.belvitro.hailrecon.databinding.FragmentReconPicDetailBinding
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
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class ReconPicDetailFragment : SupportAsyncFragment() , QueryTokenReceiver,
    SuggestionsResultListener,
    SuggestionsVisibilityManager {

    lateinit var binding: FragmentReconPicDetailBinding

    /**
     * Every assignment calls cacheFile, which does nothing for a null pic or one whose file is
     * already set, so reassigning a cached pic starts no second download.
     */
    var reconPic: ReconPic? = null
        set(value) {
            field = value
            cacheFile()
        }

    private var messagesList: MessagesList? = null
    private var messagesAdapter: MessagesListAdapter<ReconPicComment>? = null
    private var txt_message_input: MentionsEditText? = null
    private var btn_message_send: ImageView? = null

    // Mentions
    private var mentions_list: RecyclerView? = null

    // Mentions
    private var adapter: ReconPicTagAdapter? = null

    private var mProgressDialog: ProgressDialog? = null

    private var tags: List<ReconPicTagMention> = listOf()
    private var users: List<ReconPicUserMention> = listOf()
    /**
     * Holds the tags and users picked while writing one comment; a suggestion is added once
     * however often it is picked, and the list is passed with the next send and then emptied.
     */
    private val mentions: ArrayList<ReconPicMentionable> = ArrayList()

    // Helper
    private lateinit var config: WordTokenizerConfig
    private var tagListener: TagSelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentReconPicDetailBinding.inflate(inflater, container, false)
        messagesList = binding.root.findViewById<MessagesList>(R.id.messagesList)

        // Mentions
        config = WordTokenizerConfig.Builder()
            .setWordBreakChars(", ")
            .setExplicitChars("#,@")
            .setThreshold(Int.MAX_VALUE)
            .build()

        // Picking a suggestion swaps in an empty adapter and calls displaySuggestions(false), so
        // the mention list closes and the messages list shows again.
        tagListener = object : TagSelectionListener {
            override fun onTagSelected(suggestion: ReconPicMentionable) {
                txt_message_input?.insertMention(suggestion)
                mentions_list?.swapAdapter(ReconPicTagAdapter(arrayListOf()), true)
                displaySuggestions(false)
                txt_message_input?.insertMention(suggestion)
                txt_message_input?.requestFocus()
                // A send clears mentions, so each comment carries only the mentions chosen for it.
                if (suggestion !in mentions) mentions.add(suggestion)
            }
        }

        setupView()
        initAdapter()

        // Comments load here only when the pic and its id were set before the view was created.
        if (reconPic?.id != null) {
            refreshComments()
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        setupView()
    }

    /**
     * Suggestions are pushed only when the token is exactly "#" or "@"; once more letters follow,
     * neither branch matches, an empty list is returned and the shown list is left as it was. With
     * two tags and "#", both tag names are returned and the list is swapped to those two tags and
     * shown.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        val suggestions = ArrayList<String>()
        if ("#".equals(queryToken.tokenString)) {
            for (suggestion in tags) {
                suggestions.add(suggestion.name)
            }
            val result = SuggestionsResult(queryToken, tags)
            onReceiveSuggestionsResult(result, "tags")
        }
        if ("@".equals(queryToken.tokenString)) {
            for (suggestion in users) {
                suggestions.add(suggestion.name)
            }
            val result = SuggestionsResult(queryToken, users)
            onReceiveSuggestionsResult(result, "users")
        }
        return suggestions
    }

    /**
     * The isShowing check keeps a second dialog from stacking over a visible one; the dialog
     * itself is built and shown on the UI thread.
     */
    protected fun showLoading(message: String) {
        if (mProgressDialog != null && mProgressDialog!!.isShowing()) {
            return
        }

        ThreadUtils.runOnUiThread {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog?.setMessage(message)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.show()
        }
    }

    /**
     * Dismissal is posted to the UI thread, so the background image load can call this from its
     * catch block.
     */
    protected fun hideLoading() {
        ThreadUtils.runOnUiThread {
            if (mProgressDialog != null) {
                mProgressDialog?.dismiss()
            }
        }
    }

    protected fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    private fun initAdapter() {
        val holdersConfig = MessageHolders()
            .setIncomingTextConfig(
                IncomingTextMessageViewHolder::class.java,
                R.layout.item_custom_incoming_text_message,
                null
            )
            .setOutcomingTextConfig(
                OutcomingTextMessageViewHolder::class.java,
                R.layout.item_custom_outcoming_text_message
            )

        // This runs once in onCreateView, so the sender id is the pic's userId at that moment, or
        // null if no pic is set yet.
        messagesAdapter = MessagesListAdapter(
            reconPic?.userId,  // sender id of the outgoing messages
            holdersConfig,
            null
        )

        messagesList?.setAdapter(messagesAdapter)
    }

    /**
     * The image is fetched synchronously with Picasso on a background thread, then written at JPEG
     * quality 100 to a file named by a random UUID in the app's external files directory.
     */
    private fun cacheFile() {
        if (reconPic != null && reconPic?.file == null) {
            doAsync {
                // Pull down the file and cache it
                // A failed download leaves the pic without a file, so there is nothing to share.
                val bitmap = try { Picasso.get().load(reconPic?.url).get() } catch (e: Exception) { return@doAsync }
                val file = File(context!!.getExternalFilesDir(null), "${UUID.randomUUID()}.jpg")
                // The path is stored on the pic before the bytes are written, and an IOException
                // during the write is only printed.
                reconPic?.file = file

                try {
                    val fos = FileOutputStream(file.path)
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Comments, tags and users are loaded off the UI thread; tags and users replace the lists that
     * onQueryReceived reads, and the adapter is cleared and refilled on the UI thread. It needs a
     * non-null reconPic with an id, and it does nothing once the fragment has no context.
     */
    fun refreshComments() {
        doAsync {
            context?.let { ctx ->
                val comments = ReconPicCommentManager.getInstance(
                    ctx
                ).loadCommentsForReconPic(reconPic!!.id)

                val tagUsers = ReconPicCommentManager.getInstance(ctx).loadTagsAndUsersForReconPic(reconPic!!.id)
                tags = tagUsers.first
                users = tagUsers.second

                activity?.runOnUiThread {
                    messagesAdapter?.clear()
                    messagesAdapter?.addToEnd(comments.toList(), true)
                    messagesList?.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Returns at once when the layout has no bottom sheet. Because onResume calls it too, every
     * resume rebinds the listeners, recreates the mention adapter and reloads the image behind the
     * loading dialog.
     */
    private fun setupView() {
        val bottomSheet = binding.root.findViewById<View>(R.id.image_bottom_sheet) ?: return
        // Mentions
        txt_message_input = bottomSheet.findViewById(R.id.txt_message_input)
        mentions_list = bottomSheet.findViewById(R.id.mentions_list)
        btn_message_send = bottomSheet.findViewById(R.id.btn_message_send)


        val sheetBehavior = BottomSheetBehavior.from(bottomSheet)

        // Collapsed with a peek height of zero, the sheet is out of view until the comments button
        // expands it, and since it is not hideable it cannot be swiped into the hidden state.
        sheetBehavior.apply {
            state = BottomSheetBehavior.STATE_COLLAPSED
            peekHeight = 0
            isHideable = false
        }



        txt_message_input?.setTokenizer(WordTokenizer(config))
        txt_message_input?.setQueryTokenReceiver(this)
        txt_message_input?.setSuggestionsVisibilityManager(this)

        val layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )

        mentions_list?.layoutManager = layoutManager

        adapter = ReconPicTagAdapter(
            arrayListOf(),
            tagListener
        )
        mentions_list?.adapter = adapter


        // Sends only for a pic with an id. The comments reload in the callback whether or not an
        // error came back, and the mentions are emptied right after the save call, not inside the
        // callback.
        btn_message_send?.setOnClickListener { view ->
            reconPic?.id?.let { picId ->
                val commentContent = txt_message_input?.text.toString()

                ReconPicCommentManager.getInstance(context!!).saveReconPicComment(
                    picId,
                    commentContent,
                    mentions
                ) { result, error ->
                    refreshComments()
                }
                mentions.clear()
            }
        }

        binding.btnSharePic
            .setOnClickListener {
                // Without a cached file the button does nothing; the file is shared through a
                // content URI whose authority is the package name plus ".provider", with read
                // permission granted to the receiving app.
                reconPic?.file?.let { file ->

                    // Make the user prompt to share
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpg"
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    val photoURI: Uri = FileProvider.getUriForFile(
                        context!!,
                        context!!.getPackageName() + ".provider",
                        file
                    )
                    // Share the current address along with the image
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        HailRecon.getString("reconpic.currentAddress", "Address unknown")
                    )

                    intent.putExtra(
                        Intent.EXTRA_STREAM,
                        photoURI
                    )
                    activity!!.startActivity(Intent.createChooser(intent, "Share ReconPic"))
                }
            }


        // The pic is stored as the manager's selection before the host, which must be a
        // ReconMarkerActivity for the cast to work, opens the edit view.
        binding.btnEditPic.setOnClickListener {
            ReconPicManager.getInstance(
                context!!
            ).selectedReconPic = reconPic

            (activity as ReconMarkerActivity).showReconPicEdit(reconPic)
        }

        binding.btnCommentsPic.setOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Loading starts only for a pic with a url; the bitmap is fetched in the background, and
        // both setting it and closing the dialog are posted to the view's thread. A failed load
        // only closes the dialog.
        reconPic?.let { completedReconPic ->
            completedReconPic.url?.let { url ->
                showLoading("Loading...")

                binding.imgViewPic
                    .setOnTouchListener(ImageMatrixTouchHandler(context))

                doAsync {
                    try {
                        var image = Picasso.get()
                            .load(url)
                            .placeholder(R.drawable.image_processing)
                            .get()

                        binding.root.post({
                            binding.imgViewPic.setImageBitmap(image)
                            hideLoading()
                        })
                    } catch (e: Exception) {
                        hideLoading()
                    }
                }
            }
        }
    }

    // Implements SuggestionsResultListener
    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        val suggestions = result.suggestions
        // A new adapter is built for each result, and swapAdapter with true drops the views held
        // for the old list.
        adapter = ReconPicTagAdapter(
            suggestions,
            tagListener
        )
        mentions_list?.swapAdapter(adapter, true)
        // Show the list only when there are suggestions
        val isDropdownShowing = suggestions.size > 0
        // An empty result hides the list, so an empty tag or user list shows nothing for a trigger
        // character.
        displaySuggestions(isDropdownShowing)
    }

    // Implements SuggestionsVisibilityManager
    override fun displaySuggestions(display: Boolean) {
        // The two lists swap places, so at any time one is visible and the other is gone.
        if (display) {
            mentions_list?.visibility = View.VISIBLE
            messagesList?.visibility =  View.GONE
        } else {
            mentions_list?.visibility = View.GONE
            messagesList?.visibility = View.VISIBLE
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        // The mention list's visibility is the only record of whether suggestions are shown.
        return mentions_list?.visibility == View.VISIBLE
    }
}
