/*
 * Runs a support-ticket form: it fills fields from stored ticket attributes, loads the group and
 * priority choices from the server, and lets the user attach images, videos or documents before
 * posting the ticket. Every chosen file is copied into a local folder and shown in a preview
 * dialog (images are compressed first), then queued as JSON in preferences for MyForeGroundService
 * to upload. When the service sends the local "HIPPO_FILE_UPLOAD" broadcast, fileUploadReceiver
 * adds the uploaded file to arrAttachment, the grid's list, whose first entry is kept as the
 * add-button item. The receiver is registered in onCreate and unregistered in onDestroy, so upload
 * results are handled only while the activity exists. Submitting validates the fields and sends
 * the same ticket endpoint a create request, then resets the form and the stored attributes.
 */
package com.sydedex.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.sydedex.HippoConfig
import com.sydedex.HippoTicketAttribute
import com.sydedex.R
import com.sydedex.adapter.AttachmentAdapter
import com.sydedex.constant.FuguAppConstant
import com.sydedex.database.CommonData
import com.sydedex.databinding.ActivityOpenTicketBinding
import com.sydedex.fragment.BottomAttachment
import com.sydedex.fragment.BottomListFragment
import com.sydedex.langs.Restring
import com.sydedex.model.Attachment
import com.sydedex.model.GroupPriorityResponse
import com.sydedex.retrofit.APIError
import com.sydedex.retrofit.ResponseResolver
import com.sydedex.retrofit.RestClient
import com.sydedex.utils.FuguImageUtils
import com.sydedex.utils.HippoLog
import com.sydedex.utils.RoundedCornersTransformation
import com.sydedex.utils.Utils
import com.sydedex.utils.easypermissions.AfterPermissionGranted
import com.sydedex.utils.easypermissions.AppSettingsDialog
import com.sydedex.utils.easypermissions.EasyPermissions
import com.sydedex.utils.fileUpload.FileManager
import com.sydedex.utils.fileUpload.FileuploadModel
import com.sydedex.utils.fileUpload.Prefs
import com.sydedex.utils.filepicker.Compressor
import com.sydedex.utils.filepicker.MyForeGroundService
import com.sydedex.utils.filepicker.Util
import com.sydedex.utils.filepicker.filter.entity.ImageFile
import com.sydedex.utils.filepicker.filter.entity.NormalFile
import com.sydedex.utils.filepicker.filter.entity.VideoFile
import com.sydedex.utils.loadingBox.LoadingBox
import com.sydedex.utils.zoomview.ZoomageView

import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * Implements EasyPermissions.PermissionCallbacks so that the camera permission request started in
 * openCamera reports back through onPermissionsGranted or onPermissionsDenied.
 */
class OpenTicketActivity : FuguBaseActivity(), EasyPermissions.PermissionCallbacks {

    lateinit var binding: ActivityOpenTicketBinding
    private var fuguImageUtils: FuguImageUtils? = null
    /**
     * Set to true in openCamera just before a possible permission request; onPermissionsGranted
     * starts the camera only while it is true and then sets it back to false, so a grant from
     * another request does not open the camera.
     */
    var isCameraPermission = false

    /**
     * The whole list is replaced by the first callTicketApi response. Until that response arrives
     * it is empty, so the bottom sheet opened from tvPriority has no rows.
     */
    var arrPriority = ArrayList<String>()
    /**
     * Replaced in the same response as arrPriority and read by the tvGroup bottom sheet each time
     * it opens.
     */
    var arrGroup = ArrayList<String>()
    /**
     * The grid adapter's backing list. Index 0 is always the add-button Attachment, added in
     * onCreate and again in clearData. Uploaded files are appended after it by fileUploadReceiver,
     * and checkData drops index 0 before sending.
     */
    private val arrAttachment = ArrayList<Attachment>()

    private lateinit var attachmentAdapter: AttachmentAdapter
    private val TAG = this.javaClass.simpleName
    private var isFromFilePicker = false
    /**
     * Points at the image view of the most recently opened showImageDialog, so the cropImage
     * result is drawn into the dialog that launched the crop.
     */
    private var ivCropImage: ZoomageView? = null

    private val arrLinks = ArrayList<Attachment>()

    /**
     * Filled only from the stored ticket attributes, sent as "tags" with the ticket, and emptied
     * by clearData.
     */
    private val arrTags = ArrayList<String>()

    private var jsonArray = JsonArray()

    /**
     * The Gson type that lets the upload queue in preferences be read back as a list of
     * FileuploadModel rather than as generic maps.
     */
    private val fileuploadType: Type = object : TypeToken<List<FileuploadModel?>?>() {}.type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOpenTicketBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // May be null. In that case setData is skipped and the form starts empty apart from the
        // add button.
        val attributes = CommonData.getTicketAttributes()
        // Added before setData runs, so any stored attachments land after the placeholder and
        // index 0 stays the add button.
        arrAttachment.add(Attachment().apply {
            showAddBtn = true
        })

        if (attributes != null) {
            setData(attributes)
        }

        fuguImageUtils = FuguImageUtils(this)

        // A tap on any grid item opens the attachment sheet, whatever its position. A delete
        // removes that entry and redraws the whole grid.
        attachmentAdapter = AttachmentAdapter(arrAttachment, this, object : AttachmentAdapter.OnAttachmentClick {
            override fun onClick(position: Int) {
                selectImage()
            }

            override fun onDelete(position: Int) {
                arrAttachment.removeAt(position)
                attachmentAdapter.notifyDataSetChanged()
            }
        })

        // Three attachments per row.
        binding.rvAttachments.layoutManager = GridLayoutManager(this, 3)
        binding.rvAttachments.adapter = attachmentAdapter

        binding.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The first request asks only for the list items. It passes getTicket = true so that
        // success stores the lists instead of treating the response as a created ticket.
        val fetch = JsonArray()
        fetch.add("GROUPS")
        fetch.add("PRIORITIES")
        var mapData = HashMap<String, Any>()
        mapData["app_secret_key"] = HippoConfig.getInstance().appKey
        mapData["fetch_list_items"] = fetch

        callTicketApi(mapData, true)

        binding.tvGroup.setOnClickListener {
            // A new sheet is built on each tap and reads arrGroup at that moment, so groups that
            // arrive after onCreate are still offered.
            BottomListFragment(
                arrGroup,
                getString(R.string.select_group),
                object : BottomListFragment.ItemSelected {
                    override fun onItemSelected(value: String) {
                        binding.tvGroup.text = value
                    }
                }
            ).show(supportFragmentManager, "")
        }

        binding.tvPriority.setOnClickListener {
            // Built per tap for the same reason as the group sheet, reading the current
            // arrPriority.
            BottomListFragment(
                arrPriority,
                getString(R.string.select_priority),
                object : BottomListFragment.ItemSelected {
                    override fun onItemSelected(value: String) {
                        binding.tvPriority.text = value
                    }
                }
            ).show(supportFragmentManager, "")
        }

        binding.btCreateTicket.setOnClickListener {
            checkData()
        }

        // Upload results come back as local broadcasts on this action. The matching unregister is
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            fileUploadReceiver,
            IntentFilter("HIPPO_FILE_UPLOAD")
        )

    }

    /**
     * Only non-empty stored values overwrite a field. Tags and attachments are appended, so stored
     * attachments follow the placeholder already in arrAttachment.
     */
    private fun setData(attributes: HippoTicketAttribute) {
        if (!attributes.name.isNullOrEmpty()) binding.etName.setText(attributes.name)
        if (!attributes.email.isNullOrEmpty()) binding.etEmail.setText(attributes.email)
        if (!attributes.subject.isNullOrEmpty()) binding.etSubject.setText(attributes.subject)
        if (!attributes.description.isNullOrEmpty()) binding.etDescription.setText(attributes.description)

        if (!attributes.tags.isNullOrEmpty()) {
            arrTags.addAll(attributes.tags)
        }

        if (!attributes.attachments.isNullOrEmpty()){
            arrAttachment.addAll(attributes.attachments)
        }
    }

    /**
     * The checks run in form order, and the first one that fails shows its message and stops.
     * Name, subject and group are trimmed before the check; email, description and priority are
     * not, so a description of "   " passes.
     */
    private fun checkData() {
        if (TextUtils.isEmpty(binding.etName.text.toString().trim())) {
            showError(getString(R.string.enter_name))
            return
        }

        if (TextUtils.isEmpty(binding.etEmail.text.toString())) {
            showError(getString(R.string.enter_email))
            return
        }

        // Runs only after the empty check, so an empty email reports enter_email rather than the
        // invalid-email message.
        if (!Utils.isEmailValid(binding.etEmail.text.toString())) {
            showError(getString(R.string.hippo_enter_valid_email))
            return
        }

        if (TextUtils.isEmpty(binding.etSubject.text.toString().trim())) {
            showError(getString(R.string.enter_subject))
            return
        }

        if (TextUtils.isEmpty(binding.etDescription.text.toString())) {
            showError(getString(R.string.enter_description))
            return
        }

        if (TextUtils.isEmpty(binding.tvGroup.text.toString().trim())) {
            showError(getString(R.string.please_select_group))
            return
        }

        if (TextUtils.isEmpty(binding.tvPriority.text.toString())) {
            showError(getString(R.string.please_select_priority))
            return
        }
        // The first entry is the "add" button, it is not sent
        val attachments = ArrayList(arrAttachment)
        // The placeholder is removed from a copy, so arrAttachment and the grid keep their add
        // button while the request carries only uploaded files.
        attachments.removeAt(0)

        var mapData = HashMap<String, Any>()
        // The create request carries the same app key as the list request plus is_create_ticket =
        // 1. It goes to the same endpoint, and getTicket = false selects the success branch that
        // reports the new ticket.
        mapData["app_secret_key"] = HippoConfig.getInstance().appKey
        mapData["is_create_ticket"] = 1
        mapData["subject"] = binding.etSubject.text.toString()
        mapData["customer_name"] = binding.etName.text.toString()
        mapData["customer_email"] = binding.etEmail.text.toString()
        mapData["description"] = binding.etDescription.text.toString()
        mapData["priority"] = binding.tvPriority.text.toString()
        mapData["group"] = binding.tvGroup.text.toString()

        mapData["attachments"] = attachments

        mapData["tags"] = arrTags

        callTicketApi(mapData, false)

    }

    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                val imageFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "captured_image.jpg")
                val imageUri = Uri.fromFile(imageFile)


                // The MIME type is derived from the file name. For example, "captured_image.jpg"
                // gives the extension "jpg", which maps to "image/jpeg" and leads to
                // handleImageFile.
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString())
                val mimeType = fileExtension?.let { ext ->
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.getDefault()))
                }
                Log.d("Camera", "MIME type: $mimeType")
                if (mimeType != null) {
                    when {
                        mimeType.startsWith("image/") -> {
                           handleImageFile(imageUri)
                        }
                        mimeType.startsWith("video/") -> {
                           handleVideo(imageUri)
                        }
                        else -> {
                            Log.d("Camera", "mime type does not match any format")

                        }
                    }
                } else {
                    Log.d("Camera", "No MIME type found for the captured file")
                }


            } else {
                // TakePicture reports false when the user backs out of the camera or the capture
                // fails.
                Toast.makeText(this, "Image capture cancelled or failed.", Toast.LENGTH_SHORT).show()
            }
        }

    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                val mimeType = contentResolver.getType(uri)
                Log.d("MediaPicker", "MIME type: $mimeType")

                if (mimeType != null) {
                    when {
                        mimeType.startsWith("image/") -> handleImageFile(uri)
                        mimeType.startsWith("video/") -> handleVideo(uri)
                    }
                } else {
                    Log.d("MediaPicker", "No MIME type found for the selected file")
                }
            } else {
                Log.d("MediaPicker", "No media selected")
            }
        }


    /**
     * Opens the attachment choice sheet. openScreenFromSheet accepts the ids llCamera, llGallery,
     * llVideo and llFiles and starts the matching picker.
     */
    fun selectImage() {
        val bottomSheetFragment = BottomAttachment().newInstance()
        bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)

    }

    /**
     * One endpoint serves both the list fetch and ticket creation. The getTicket flag selects how
     * a successful response is read.
     */
    private fun callTicketApi(mapData: HashMap<String, Any>, getTicket: Boolean) {

        val apiInterface = RestClient.getApiInterface()

        apiInterface.getTicket(mapData).enqueue(object :
            ResponseResolver<GroupPriorityResponse>(this@OpenTicketActivity, true, true) {
            override fun success(res: GroupPriorityResponse) {
                if (getTicket) {
                    // Groups are read only inside the priorities block, so arrGroup is updated
                    // only when the response also contains priorities.
                    res.data?.let { data ->
                        data.priorities?.let { priorities ->
                            arrPriority = priorities
                            res.data?.let { data ->
                                data.groups?.let { groups ->
                                    arrGroup = groups
                                }
                            }
                        }
                    }
                } else {
                    // If the response has no uid, the template inserts "null" into the message.
                    val ticketId = res.data?.uid
                    showError("Ticket #$ticketId created successfully")
                    // Saving an empty built attribute set means the next opening of the form
                    // starts without the submitted values. clearData then resets the form
                    // currently on screen.
                    CommonData.saveTicketAttribute(HippoTicketAttribute.Builder().build())
                    clearData()
                }

            }

            override fun failure(error: APIError) {
                Toast.makeText(this@OpenTicketActivity, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Restores the state onCreate set up: empty fields, no tags and a single add-button entry in
     * arrAttachment. The full redraw is needed because the list's size changes arbitrarily.
     */
    internal fun clearData() {
        binding.etEmail.text?.clear()
        binding.etName.text?.clear()
        binding.etSubject.text?.clear()
        binding.etDescription.text?.clear()
        binding.tvPriority.text = ""
        binding.tvGroup.text = ""
        arrTags.clear()
        jsonArray = JsonArray()
        arrAttachment.clear()

        arrAttachment.add(Attachment().apply {
            showAddBtn = true
        })
        attachmentAdapter.notifyDataSetChanged()

    }


    /**
     * Camera goes through the permission check in openCamera. Gallery and video open the system
     * photo picker with no permission request. Files open the document picker, whose result
     * onActivityResult handles under request code 1024.
     */
    fun openScreenFromSheet(id: Int) {
        when (id) {
            R.id.llCamera -> {
                openCamera()
            }

            R.id.llGallery -> {
                launchMediaPicker(PickVisualMedia.ImageOnly)
            }

            R.id.llVideo -> {
                launchMediaPicker(PickVisualMedia.VideoOnly)
            }

            R.id.llFiles -> {
                val intentDocument = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intentDocument.addCategory(Intent.CATEGORY_OPENABLE)
                intentDocument.type = "*/*"
                val mimeTypes = arrayOf(
                    "text/plain",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-excel", "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/pdf",
                    "application/vnd.oasis.opendocument.text", "application/zip", "application/vnd.ms-excel",
                    "text/csv", "application/sql", "application/psd"
                )

                intentDocument.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                startActivityForResult(intentDocument, 1024)
            }
        }
    }


    /**
     * Both results come back to pickMedia, which branches on the real MIME type rather than on the
     * requested media type.
     */
    private fun launchMediaPicker(mediaType: PickVisualMedia.VisualMediaType) {
        pickMedia.launch(
            PickVisualMediaRequest.Builder()
                .setMediaType(mediaType)
                .build()
        )
    }

    /**
     * From API 33 (TIRAMISU) only CAMERA is checked. Below that, both storage permissions are also
     * required. Missing permissions are requested under code 124, and because isCameraPermission
     * is set first, a later grant starts the camera.
     */
    private fun openCamera() {
        if (fuguImageUtils == null) fuguImageUtils = FuguImageUtils(this)
        val hasPermissions: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermissions = EasyPermissions.hasPermissions(
                this, Manifest.permission.CAMERA
            )

        } else {
            hasPermissions = EasyPermissions.hasPermissions(
                this,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )


        }
        isCameraPermission = true
        if (hasPermissions) {
            startCamera()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EasyPermissions.requestPermissions(
                    this, Restring.getString(this, R.string.vw_rationale_storage),
                    124,
                    Manifest.permission.CAMERA
                )
            } else {
                EasyPermissions.requestPermissions(
                    this, Restring.getString(this, R.string.vw_rationale_storage),
                    124,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * The request code is ignored; the isCameraPermission flag alone decides whether the camera
     * starts.
     */
    override fun onPermissionsGranted(requestCode: Int, list: List<String>) {
        if (isCameraPermission) {
            if (fuguImageUtils == null) fuguImageUtils = FuguImageUtils(this)
            startCamera()
            isCameraPermission = false
        }
    }

    /**
     * If any of the denied permissions is marked permanently denied, the settings dialog is
     * offered; otherwise only a toast asks for the grant.
     */
    override fun onPermissionsDenied(requestCode: Int, list: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            AppSettingsDialog.Builder(this)
                .setIsManageStoragePermission(false).build().show()
        } else {
            Toast.makeText(
                this, Restring.getString(this, R.string.hippo_grant_permission),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The annotation ties this method to request code 123, the same code its own requests below
     * use. Media read permissions are checked on API 33 and above, and storage permissions below
     * that.
     */
    @AfterPermissionGranted(123)
    fun readExternalStorage() {
        val hasPermissions: Boolean

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermissions = EasyPermissions.hasPermissions(
                this,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )

        } else {
            hasPermissions = EasyPermissions.hasPermissions(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        if (hasPermissions) {

            openFileIntent()

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EasyPermissions.requestPermissions(
                    this, Restring.getString(this, R.string.vw_rationale_storage),
                    123,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
            } else {
                EasyPermissions.requestPermissions(
                    this, Restring.getString(this, R.string.vw_rationale_storage),
                    123,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * Checks the same permission sets as readExternalStorage and returns true only when all of
     * them are granted.
     */
    fun checkPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES
            ))
        } else {
            (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ))
        }
    }

    /**
     * Each side is limited to the screen width, capped at 1200 px, and the output is JPEG at
     * quality 75. For example, a 1080 px wide screen gives 1080, and a 1440 px screen gives 1200.
     * The compressor's listener opens the image preview; if an exception is thrown, it is only
     * printed and no dialog appears.
     */
    fun compressImage(activity: Activity?, actualFile: ImageFile) {
        try {
            val deviceWidth = resources.displayMetrics.widthPixels
            val toCompress = if (deviceWidth > 1200) 1200 else deviceWidth
            Compressor().setMaxWidth(toCompress.toFloat()).setMaxHeight(toCompress.toFloat())
                .setQuality(75).setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setListener { compressedFile, filepath, imageFile, dimns ->
                    showImageDialog(
                        this@OpenTicketActivity,
                        compressedFile,
                        filepath,
                        imageFile,
                        dimns
                    )
                }.compressToFile(activity, File(actualFile.path), actualFile)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Send uploads the file, and cancel closes the dialog without uploading.
     */
    private fun filePreview(
        activity: Activity,
        caption: String?,
        msgType: Int,
        muid: String,
        userId: String,
        localPath: String?,
        fuguFileDetails: FileuploadModel
    ) {
        try {
            // A translucent full-screen dialog with a fully dimmed background. The back key closes
            // it, but touches outside do not.
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.file_privew_dialog)
            val window = dialog.window
            window!!.attributes.dimAmount = 1f
            window.attributes.windowAnimations = R.style.CustomDialog
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)

            val cancel = dialog.findViewById<TextView>(R.id.tvCross)
            val filenameTV = dialog.findViewById<TextView>(R.id.filenameTV)
            cancel.text = Restring.getString(activity, R.string.fugu_cancel)

            filenameTV.text = fuguFileDetails.fileName
            val captionET = dialog.findViewById<EditText>(R.id.captionET)
            captionET.hint = getString(R.string.fugu_send_message)
            // The caption field is hidden, so the dialog offers only send and cancel for the named
            // file.
            captionET.visibility = View.GONE

            val sendLayout = dialog.findViewById<RelativeLayout>(R.id.ivSend)
            sendLayout.visibility = View.VISIBLE

            // Send queues the copied file for upload and closes the dialog. Cancel only closes it,
            // and the copied file stays where FileManager put it.
            sendLayout.setOnClickListener {
                uploadFile(fuguFileDetails)
                dialog.dismiss()
            }

            cancel.setOnClickListener { dialog.dismiss() }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the compressed image in a zoomable view and keeps that view in ivCropImage for the
     * crop result. Send builds a FileuploadModel from the ImageFile passed by the compressor and
     * queues it with uploadFile.
     */
    private fun showImageDialog(
        activity: Context,
        compressedFile: File,
        filepath: String,
        imageFile: ImageFile,
        dimns: ArrayList<Int>
    ) {
        try {
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.fugu_image_dialog)
            val window = dialog.window
            window!!.attributes.dimAmount = 1f
            window.attributes.windowAnimations = R.style.CustomDialog
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            ivCropImage = dialog.findViewById(R.id.ivImage)
            val filter: Transformation<Bitmap> = RoundedCornersTransformation(
                activity,
                7,
                2
            )
            val options = RequestOptions.bitmapTransform(filter)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            options.error(ContextCompat.getDrawable(activity, R.drawable.hippo_placeholder))
            val requestOptions = RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.hippo_placeholder)
                .error(R.drawable.hippo_placeholder)
                .priority(Priority.HIGH)
            // The compressed file is loaded with requestOptions, which shows hippo_placeholder
            // while loading and if loading fails.
            Glide.with(activity).asBitmap().apply(requestOptions).load(compressedFile)
                .into(ivCropImage!!)

            val cancel = dialog.findViewById<ImageView>(R.id.tvCross)
            val ivCrop = dialog.findViewById<AppCompatImageView>(R.id.iv_crop)
            val captionET = dialog.findViewById<EditText>(R.id.captionET)
            captionET.hint = getString(R.string.fugu_send_message)
            val sendLayout = dialog.findViewById<RelativeLayout>(R.id.ivSend)
            sendLayout.visibility = View.VISIBLE
            captionET.visibility = View.GONE

            // Cropping starts from the compressed file, and cropImage draws its result into
            // ivCropImage in this dialog.
            ivCrop.setOnClickListener {
                cropImage.launch(
                    CropImageContractOptions(
                        Uri.fromFile(compressedFile),
                        CropImageOptions()
                    )
                )
            }

            sendLayout.setOnClickListener {
                // handleImageFile and result code 256 set a muid before compression. For other
                // images the muid comes from Util.getMuid on the file name.
                val muid = if (TextUtils.isEmpty(imageFile.getMuid())) {
                    Util.getMuid(imageFile.name)
                } else {
                    imageFile.getMuid()
                }
                val fuguFileDetails = FileuploadModel(
                    imageFile.name, imageFile.size.toString(),
                    imageFile.path, muid
                )
                fuguFileDetails.fileSizeReadable = Util.humanReadableByteCount(imageFile.size, true)
                fuguFileDetails.documentType = FuguAppConstant.DocumentType.IMAGE.toString()
                fuguFileDetails.messageType = 10
                fuguFileDetails.dimns = dimns
                // The muid is the key uploadFile uses to avoid queuing the same image twice.
                fuguFileDetails.setMuid(muid)
                uploadFile(fuguFileDetails)
                dialog.dismiss()
            }
            cancel.setOnClickListener { dialog.dismiss() }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val cropImage =
        registerForActivityResult(
            CropImageContract()
        ) { result ->
            if (result.isSuccessful) {
                val uriContent = result.uriContent
                result.getUriFilePath(this)

                Glide.with(this).load(uriContent).into(ivCropImage!!)
            } else {
                result.error
            }
        }


    /**
     * Routes results by request code. Code 1024 comes from the document picker started in
     * openScreenFromSheet; codes 512, 256 and 257 expect the extras and shared values read in
     * their branches.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1024 -> {
                if (resultCode == RESULT_OK) {
                    isFromFilePicker = true

                    // The system document picker answers with a Uri: its readable copy is the file
                    val files = data?.getParcelableArrayListExtra<NormalFile?>("ResultPickFILE")
                        ?: data?.data?.let { FuguImageUtils.getPathFromUri(this, it) }
                            ?.let { arrayListOf(NormalFile().apply { path = it; size = File(it).length() }) }
                    if (!files.isNullOrEmpty()) {
                        val file = files.firstOrNull()

                        if (file != null) {
                            // The upload id is a random UUID followed by "." and the current epoch
                            // milliseconds. For a ".pdf" file, the name becomes
                            // "<uuid>.<millis>.pdf"; with no extension, the name is the muid
                            // alone.
                            val uuid = UUID.randomUUID().toString()
                            val muid = uuid + "." + Date().time
                            var name = muid
                            val extension = Util.getExtension(file.path)
                            if (!TextUtils.isEmpty(extension)) {
                                name = "$name.$extension"
                            }
                            var fuguFileDetails = FileuploadModel(
                                name, file.size.toString(),
                                file.path, muid
                            )
                            fuguFileDetails.fileSizeReadable = Util.humanReadableByteCount(
                                file.size, true
                            )
                            fuguFileDetails.documentType =
                                FuguAppConstant.DocumentType.FILE.toString()
                            fuguFileDetails.messageType = 11

                            var uri: Uri? = null
                            // A Uri is passed to the copy only when the picked file carries a
                            // non-empty uri string. The document-picker path builds its NormalFile
                            // with a path and size only.
                            if (file.uri != null && file.uri.isNotEmpty()) {
                                uri = Uri.parse(file.uri)
                            }
                            // Copies the file into the folder for "file". After the copy,
                            // onCopingFile opens filePreview for documents whose documentType is
                            // "file" and uploads anything else directly.
                            copingFileToLocal(
                                fuguFileDetails,
                                "file",
                                false,
                                uri
                            )
                            HippoLog.v(
                                TAG,
                                "File: "
                            )
                            HippoLog.v(
                                TAG, "File List: ${
                                    Gson().toJson(
                                        files
                                    )
                                }"
                            )
                        }
                    }
                }
            }

            512 -> {
                if (resultCode == RESULT_OK) {
                    isFromFilePicker = true
                    // Video results arrive as VideoFile entries under "ResultPickVideo". Only the
                    // first entry is used, and it is named and copied like a document, but into
                    // the "video" folder.
                    val files =
                        data?.getParcelableArrayListExtra<VideoFile?>("ResultPickVideo")
                    if (!files.isNullOrEmpty()) {
                        val file = files.firstOrNull()
                        if (file != null) {
                            val uuid = UUID.randomUUID().toString()
                            val muid = uuid + "." + Date().time
                            var name = muid
                            val extension = Util.getExtension(file.path)
                            if (!TextUtils.isEmpty(extension)) {
                                name = "$name.$extension"
                            }
                            var fuguFileDetails = FileuploadModel(
                                name, file.size.toString(),
                                file.path, muid
                            )
                            fuguFileDetails.fileSizeReadable = Util.humanReadableByteCount(
                                file.size, true
                            )
                            fuguFileDetails.documentType =
                                FuguAppConstant.DocumentType.VIDEO.toString()
                            fuguFileDetails.messageType = 11
                            copingFileToLocal(
                                fuguFileDetails,
                                "video",
                                false
                            )
                            HippoLog.v(
                                TAG, "File List: ${
                                    Gson().toJson(
                                        files
                                    )
                                }"
                            )
                        }
                    }
                }
            }

            256 -> {
                if (resultCode == RESULT_OK) {
                    isFromFilePicker = true

                    // Only the first picked image is used. It is renamed "<muid>.<extension>", its
                    // compressed copy gets a destination path from Util.setImageFullPath, and
                    // compression then leads to the preview dialog.
                    val files = data?.getParcelableArrayListExtra<ImageFile>("ResultPickImage")
                    if (!files.isNullOrEmpty()) {
                        val file = files.firstOrNull()
                        if (file != null) {
                            val uuid = UUID.randomUUID().toString()
                            val muid = uuid + "." + Date().time

                            val extension = Util.getExtension(file.path)
                            if (!TextUtils.isEmpty(extension)) {
                                file.name = "$muid.$extension"
                            }
                            file.setMuid(muid)
                            file.destinationPath = Util.setImageFullPath(
                                this, muid + "." + extension
                            )
                            compressImage(this, file)
                        }
                    }
                }
            }

            257 -> {
                if (resultCode == RESULT_OK) {
                    isFromFilePicker = true
                    // This branch reads the image path and muid from CommonData rather than from
                    // the result intent, and takes the size from the file on disk.
                    val imagePath = CommonData.getTime()
                    val imageFile = ImageFile()
                    imageFile.path = imagePath
                    imageFile.destinationPath = imagePath

                    imageFile.setMuid(CommonData.getImageMuid())
                    imageFile.size = File(imagePath).length()
                    imageFile.name = Util.extractFileNameWithSuffix(imagePath)
                    HippoLog.d(TAG, "camera imageFile: ${Gson().toJson(imageFile)}")

                    compressImage(this, imageFile)
                }
            }
        }
    }

    /**
     * Flags the file as a ticket attachment and appends it to the JSON queue stored under
     * "pref_upload_data", unless an entry with the same muid is already queued. An empty
     * preference string parses to null with Gson, so a new list is started.
     */
    private fun uploadFile(fuguFileDetails: FileuploadModel) {
        fuguFileDetails.isTicketAttachmentFile = true

        var fileuploadList =
            Gson().fromJson<MutableList<FileuploadModel>?>(
                Prefs.with(this).getString(
                    "pref_upload_data", ""
                ), fileuploadType
            )

        if (fileuploadList == null) {
            fileuploadList = ArrayList<FileuploadModel>()
        }

        // A file with the same muid is queued only once
        var isQueued = false
        for (fileuploadModel in fileuploadList) {
            if (fileuploadModel.getMuid() == fuguFileDetails.getMuid()) {
                isQueued = true
                break
            }
        }
        if (!isQueued) {
            fileuploadList.add(fuguFileDetails)

            val uploadQueueJson = Gson().toJson(fileuploadList, fileuploadType)
            HippoLog.e(TAG, "data = $uploadQueueJson")

            Prefs.with(this).save("pref_upload_data", uploadQueueJson)
        }

        // The service and a loading box are started only when the service is not already running.
        // The box is hidden by fileUploadReceiver when the result broadcast arrives.
        if (!isMyServiceRunning(MyForeGroundService::class.java)) {
            LoadingBox.showOn(this)
            val startIntent = Intent(baseContext, MyForeGroundService::class.java)
            startIntent.setAction("start")
            startForegroundService(startIntent)
        }
    }

    private fun copingFileToLocal(
        fuguFileDetails: FileuploadModel,
        folderType: String,
        isAudioFile: Boolean
    ) {
        // Convenience overload for sources that have only a file path; the copy receives a null
        // Uri.
        this.copingFileToLocal(fuguFileDetails, folderType, isAudioFile, null)
    }

    private fun copingFileToLocal(
        fuguFileDetails: FileuploadModel,
        folderType: String,
        isAudioFile: Boolean,
        fileUri: Uri?
    ) {
        // LoadingBox is hidden in onCopingFile, onError or largeFileSize. A successful copy later
        // leads to another LoadingBox in uploadFile when the service is not running.
        LoadingBox.showOn(this)
        try {

            // The destination folder is looked up in FuguAppConstant.FOLDER_TYPE by folderType.
            // The listener decides what happens after the copy: a preview or direct upload on
            // success, an error dialog on failure, or a size message.
            FileManager.getInstance().copyFile(
                this, fuguFileDetails.filePath, FuguAppConstant.FOLDER_TYPE.get(folderType),
                fuguFileDetails, fileUri, object : FileManager.FileCopyListener {

                    override fun onCopingFile(flag: Boolean, fuguFileDetail: FileuploadModel) {
                        // Every copied file is marked with isattachmentinbotresponce before it is
                        // previewed or queued.
                        fuguFileDetail.isattachmentinbotresponce = true

                        if (fuguFileDetail.documentType == "file") {
                            this@OpenTicketActivity.filePreview(
                                this@OpenTicketActivity,
                                getString(R.string.fugu_empty),
                                11, "", "",
                                fuguFileDetail.filePath, fuguFileDetail
                            )
                        } else {
                            uploadFile(fuguFileDetail)
                        }


                        LoadingBox.hide()
                    }

                    override fun onError() {
                        LoadingBox.hide()
                        showErrorMessage(
                            Restring.getString(this@OpenTicketActivity, R.string.hippo_file_not_read),
                            Restring.getString(this@OpenTicketActivity, R.string.fugu_ok)
                        )
                    }

                    // The message appends HippoConfig.getMaxSize formatted by
                    // Util.humanReadableSize, so the user sees the size limit.
                    override fun largeFileSize() {
                        showErrorMessage(
                            "${Restring.getString(this@OpenTicketActivity, R.string.hippo_large_file)} ${
                                Util.humanReadableSize(HippoConfig.getMaxSize(), true)
                            }", Restring.getString(this@OpenTicketActivity, R.string.fugu_ok)
                        )
                        LoadingBox.hide()
                    }
                })
        } catch (e: IOException) {
            e.printStackTrace()
            LoadingBox.hide()
        }
    }

    /**
     * Looks up the MIME type from the path's extension in Android's MimeTypeMap. For unknown
     * extensions it falls back to a fixed type when the extension contains html, jsp, aspx or php,
     * and otherwise returns the bare extension. For example, a path with no extension yields an
     * empty extension, so the result is an empty string.
     */
    fun getMimeType(url: String?): String {
        var type: String? = null
        val extension: String = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        if (type == null) {
            if (extension.contains("html")) type = "text/html"
            else if (extension.contains("jsp")) type = "application/json"
            else if (extension.contains("aspx")) type = "application/xml"
            else if (extension.contains("php")) type = "text/php"
            else type = extension
        }
        return type
    }

    /**
     * A "broadcast_status" of 0 means success; a missing extra defaults to 1 and is treated as a
     * failure. On success, the uploaded file becomes an Attachment with its file name, the
     * uploaded "image_url" and a MIME type from the local path, and it is appended after the
     * existing entries. For example, with only the add button present, it lands at index 1.
     */
    private val fileUploadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isFailed = intent.getIntExtra(
                "broadcast_status",
                1
            )
            if (isFailed == 0) {
                LoadingBox.hide()
                val fuguFileDetails =
                    Gson().fromJson<FileuploadModel>(
                        intent.getStringExtra("fileuploadModel"),
                        FileuploadModel::class.java
                    )
                val imageUrl = intent.getStringExtra("image_url")
                fuguFileDetails.setUploadedUrl(imageUrl)
                val thumbnailUrl = intent.getStringExtra("thumbnail_url")

                Log.i("File Model", fuguFileDetails.toString())
                Log.i("thumbnail", thumbnailUrl!!)

                Log.i("imageeee", imageUrl!!)

                val attachment = Attachment()
                attachment.setName(fuguFileDetails.fileName)
                attachment.path = imageUrl
                attachment.type = getMimeType(fuguFileDetails.filePath)
                arrAttachment.add(attachment)
                // Only the new row is inserted, so the existing grid items are not redrawn.
                attachmentAdapter.notifyItemInserted(arrAttachment.size - 1)

            } else {
                LoadingBox.hide()
                Toast.makeText(
                    this@OpenTicketActivity,
                    "Unable to upload, Please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun openFileIntent() {

    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so broadcasts after destruction do not touch
        // this activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileUploadReceiver)
    }

    /**
     * Also used for the ticket-created message, not only for validation errors.
     */
    fun showError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
    }

    /**
     * The camera is launched only when a camera and external storage are both available. The file
     * Uri goes through FileProvider with the CommonData.getProvider() authority so the camera app
     * can write to it, and cameraLauncher reads the same file back afterwards.
     */
    fun startCamera() {
        HippoLog.e(TAG, "startCamera")
        if (!FuguImageUtils.isCameraAvailable()) {
            Toast.makeText(this, "Camera feature unavailable!", Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (!FuguImageUtils.isExternalStorageAvailable()) {
            Toast.makeText(this, "External storage unavailable!", Toast.LENGTH_SHORT)
                .show()
            return
        }

        val imageFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "captured_image.jpg")
        val photoUri = FileProvider.getUriForFile(this, CommonData.getProvider(), imageFile)

        cameraLauncher.launch(photoUri)

    }

    /**
     * Returns silently when the Uri cannot be resolved to a file path. Otherwise the file gets the
     * same "<uuid>.<millis>.<extension>" name as other picks and is copied into the "video"
     * folder, after which onCopingFile uploads it without a preview.
     */
    private fun handleVideo(selectedVideoUri: Uri) {
        val filePath = FuguImageUtils.getPathFromUri(this, selectedVideoUri) ?: return
        val videoFile=VideoFile()
        videoFile.path=filePath
        val uuid = UUID.randomUUID().toString()
        val muid = uuid + "." + Date().time
        var name = muid
        val extension = Util.getExtension(videoFile.path)
        if (!TextUtils.isEmpty(extension)) {
            name = "$name.$extension"
        }
        var fuguFileDetails = FileuploadModel(
            name, videoFile.size.toString(),
            videoFile.path, muid
        )
        fuguFileDetails.fileSizeReadable = Util.humanReadableByteCount(
            videoFile.size, true
        )
        fuguFileDetails.documentType =
            FuguAppConstant.DocumentType.VIDEO.toString()
        fuguFileDetails.messageType = 11
        copingFileToLocal(
            fuguFileDetails,
            "video",
            false
        )
    }
    /**
     * Returns silently when no path can be resolved. The image gets the "<muid>.<extension>" name
     * and destination path, and it goes through compression, which opens showImageDialog for
     * preview and sending.
     */
    private fun handleImageFile(selectedImageUri: Uri) {
        val filePath = FuguImageUtils.getPathFromUri(this, selectedImageUri) ?: return
        val imageFile= ImageFile()
        val uuid = UUID.randomUUID().toString()
        val muid = uuid + "." + Date().time

        val extension = Util.getExtension(filePath)
        if (!TextUtils.isEmpty(extension)) {
            imageFile.name = "$muid.$extension"
        }
        imageFile.setMuid(muid)
        imageFile.destinationPath = Util.setImageFullPath(
            this, muid + "." + extension
        )
        imageFile.setPath(filePath)
        compressImage(this, imageFile)


    }


}
