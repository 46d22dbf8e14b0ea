/*
 * Home screen that lets the user pick a gallery image, uploads it as base64 JSON to a recognition
 * service, and opens a result screen with the reply. A click runs processImagePickerClick, then
 * checkAndLaunchPicker, which either starts the picker or asks for permission first. The picker's
 * result arrives in startForProfileImageResult, which shows the spinner and hands the URI to
 * uploadImage; uploadImage's callbacks hide the spinner again. The shared payed flag comes from
 * SharePayed storage and a background HTTP check. It decides whether a banner ad is loaded and
 * whether the five-pick free limit applies.
 */
package com.gallabex.zitisaomiao.page1

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.snackbar.Snackbar
import com.gallabex.zitisaomiao.MainActivity
import com.gallabex.zitisaomiao.R
import com.gallabex.zitisaomiao.SharePayed
import com.gallabex.zitisaomiao.databinding.FragmentHomeBinding
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own banner listener, so the UnifiedBannerView created in onCreateView
 * reports its ad events to the callbacks at the bottom of this class.
 */
class HomeFragment : Fragment(),UnifiedBannerADListener {
    private lateinit var homeViewModel: HomeViewModel
    private var _binding: FragmentHomeBinding? = null
    private var bannerView: UnifiedBannerView? = null
    private lateinit var spinKitView: SpinKitView
    private lateinit var settingButton: Button
    /**
     * Set from stored state in onCreateView and rewritten by the background check. Read by the
     * banner load and by the click limit in processImagePickerClick.
     */
    private var payed: Boolean = false

    
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started. On a grant, the picker opens straight away; a
     * denial only shows a toast.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                launchPicker()
            } else {
                Toast.makeText(requireContext(), "未授予读取图片权限", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Valid only between onCreateView and onDestroyView, because _binding is null outside that
     * window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root
        spinKitView = root.findViewById(R.id.spin_kit)
        settingButton = root.findViewById(R.id.button_setting)
        settingButton.setOnClickListener {
            // 这里使用Navigation Component的findNavController方法来导航到SettingFragment
            findNavController().navigate(R.id.action_navigation_home_to_settingFragment)
        }




        // Example: a stored "1" gives true; a null or blank value gives false, since
        // null?.isBlank() is null and null == false is false.
        payed = SharePayed.getString("payed", requireContext())?.isBlank() == false






        // Runs the remote paid check off the main thread. A "payed" status stores "1". Any other
        // status re-reads storage, so an earlier stored "1" is kept rather than cleared.
        CoroutineScope(Dispatchers.IO).launch {
            val client = OkHttpClient()

            val request = Request.Builder()
                .url(System.getProperty("payCheckUrl", "http://pay-check.example/panduanzhifu/zitisaomiao4.php?channel=huawei"))
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val data = response.body?.string()
                    Log.d("aaa",data.toString())

                    // A body without a "status" key makes getString throw JSONException, which the
                    // catch below only logs.
                    val jsonObject = JSONObject(data)
                    val status = jsonObject.getString("status")
                    if (status=="payed"){

                        SharePayed.putString("payed", "1", requireContext())
                        payed = SharePayed.getString("payed", requireContext()) == "1"
                        Log.d("aaa", if (!payed) "没付费" else "付费了")

                        Handler(Looper.getMainLooper()).post {

                        }
                    }else {
                        // Only the exact value "1" counts here, which is stricter than the
                        // non-blank test used when the view is created.
                        payed = SharePayed.getString("payed", requireContext())=="1"
                        Log.d("aaa", if (!payed) "没付费" else "付费了")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        homeViewModel.text.observe(viewLifecycleOwner) {
        }
        // The banner is always added to the container, but loadAD is called only if the locally
        // stored flag says unpaid. The remote check above runs concurrently and may finish later.
        bannerView = UnifiedBannerView(activity, "YOUR_BANNER_POS_ID", this)
        val container = root.findViewById<FrameLayout>(R.id.adContainer)
        container.addView(bannerView)
        if (!payed) bannerView?.loadAD()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val button = view.findViewById<Button>(R.id.yourButton)
        val imageView = view.findViewById<ImageView>(R.id.imageView)

        // The button and the image share one listener, so both go through the same free-use limit.
        val buttonClickListener = View.OnClickListener {
            processImagePickerClick()
        }
        button.setOnClickListener(buttonClickListener)
        imageView.setOnClickListener(buttonClickListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }
    private fun showLoading() {
        spinKitView.visibility = View.VISIBLE

    }

    private fun hideLoading() {
        spinKitView.visibility = View.GONE

    }

    /**
     * Hides the host's bottom navigation, then shows it again when MainActivity.isShowing is
     * false.
     */
    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()
        if((activity as MainActivity).isShowing==false){
            (activity as MainActivity).showBottomNavigationView()
        }
    }

    // Free users may pick only a limited number of images before being sent to the pay page
    private fun processImagePickerClick() {
        val sharedPref = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        // Example: with a count of 5 and no payment, the user is sent to the pay page. With a
        // count of 4, the picker flow starts and 5 is stored. The count rises on every allowed
        // click, even if permission is later denied or the pick is cancelled.
        var clickCount = sharedPref.getInt("CLICK_COUNT", 0)

        if (clickCount >=5 && payed==false) {
            findNavController().navigate(R.id.payFragment)

        } else {
            checkAndLaunchPicker()
            with(sharedPref.edit()) {
                putInt("CLICK_COUNT", clickCount + 1)
                apply()
            }
            Log.d("aaa","CLICK_COUNT: ${sharedPref.getInt("CLICK_COUNT", 0)}")
        }
    }


    private fun checkAndLaunchPicker() {
        // API 33 (TIRAMISU) and above use READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        val readMediaPermission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.Manifest.permission.READ_MEDIA_IMAGES
            } else {
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            }

        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                readMediaPermission
            ) == PackageManager.PERMISSION_GRANTED -> {
                launchPicker()
            }

            else -> {
                // The snackbar explains the request while the system dialog opens. The answer
                // comes back in requestPermissionLauncher.
                showPermissionNotification()
                requestPermissionLauncher.launch(readMediaPermission)
            }
        }
    }

    private fun showPermissionNotification() {
        val snackbar = Snackbar.make(
            requireView(),
            "需要访问您的图片以选择上传的文字图片",
            Snackbar.LENGTH_INDEFINITE
        )
        // Setting 8000 ms replaces the LENGTH_INDEFINITE passed to make, so the bar hides itself
        // after eight seconds. The gravity change then moves it to the top of its parent.
        snackbar.duration = 8000
        snackbar.view.layoutParams = (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = Gravity.TOP
        }
        snackbar.show()
    }


    /**
     * The spinner is shown for every result. The error and cancel branches hide it at once, while
     * the OK branch leaves it visible until uploadImage's callbacks hide it.
     */
    private val startForProfileImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            showLoading()

            when (it.resultCode) {
                Activity.RESULT_OK -> {
                    val fileUri = it.data?.data!!
                    // Your uri variable should now hold the file's URI
                    // test 日志
                    Log.d("test", fileUri.toString())
                    uploadImage(fileUri)

                }

                ImagePicker.RESULT_ERROR -> {
                    hideLoading()
                    Toast.makeText(
                        requireContext(),
                        ImagePicker.getError(it.data),
                        Toast.LENGTH_SHORT
                    ).show()

                }

                else -> {
                    hideLoading()
                    Toast.makeText(requireContext(), "Task Cancelled", Toast.LENGTH_SHORT).show()
                }
            }
        }

    private fun launchPicker() {
        // createIntent builds the picker intent with these limits and hands it to
        // startForProfileImageResult.
        ImagePicker.with(this)
            .compress(2000) // Compress image size to about 2MB
            .maxResultSize(
                2000,
                2000
            ) // Set maximum resolution for the returned image
            .galleryOnly()
            .galleryMimeTypes(mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg"))
            .createIntent { intent ->
                startForProfileImageResult.launch(intent)
            }
    }


    /**
     * Reads the whole image into memory and sends it in a single POST. The spinner shown by the
     * picker result is hidden on every outcome here: failure, error response, success and
     * unreadable stream.
     */
    private fun uploadImage(imageUri: Uri) {
        val context = requireContext()
        var inputStream = getInputStreamFromUri(imageUri, context)

        // 确保输入流不为空
        inputStream?.let { stream ->
            // 将输入流读取为字节数组
            val bytes = stream.use { it.readBytes() }

            // 将字节数组编码为base64字符串
            val base64Image = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

            // 创建JSON对象
            val jsonObject = JSONObject().apply {
                // The payload has the shape {"data":["data:image/png;base64,..."]}. The prefix
                // always declares PNG, whatever the picked file's type.
                put("data", JSONArray().apply {
                    put(base64Image)
                })
            }

            // 将JSON对象转换为字符串
            val jsonPayload = jsonObject.toString()
            Log.d("uploadImage", "Request Payload: $jsonPayload")
            val requestBody = jsonPayload.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            val request = Request.Builder()
                .url(System.getProperty("recognizeUrl", "http://203.0.113.10:7860/run/predict"))
                .post(requestBody)
                .build()

            // enqueue runs the call on OkHttp's own threads. Each UI step is posted through
            // runOnUiThread, and activity?. skips it once the fragment is detached.
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    activity?.runOnUiThread {
                        hideLoading()
                        Toast.makeText(activity, "无法识别，请提交仅包含单行少量文字的图片", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // The raw response text is passed unparsed to shangseFragment under
                            // the key "shuju".
                            val responseData = response.body?.string()
                            Log.d("uploadImage", "Response Data: $responseData")

                            activity?.runOnUiThread {
                                hideLoading()
                                var bundle =
                                    bundleOf("shuju" to responseData)
                                findNavController().navigate(
                                    R.id.shangseFragment,
                                    bundle
                                )
                            }
                        } else {
                            // This branch never reads the body, so the response is closed
                            // explicitly.
                            response.close()
                            activity?.runOnUiThread {
                                hideLoading()
                                Toast.makeText(activity, "无法识别，请提交仅包含单行少量文字的图片", Toast.LENGTH_LONG).show()
                            }
                        }

                }
            })
        } ?: run {
            // Reached when getInputStreamFromUri returned null, meaning the URI could not be
            // opened.
            hideLoading()
            Toast.makeText(context, "无法读取图片", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A FileNotFoundException becomes null, which uploadImage reports as an unreadable image.
     */
    private fun getInputStreamFromUri(uri: Uri, context: Context): InputStream? {
        return try {
            context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Banner callbacks do nothing beyond logging, so ad failures do not affect the screen.
     */
    override fun onNoAD(adError: AdError?) {

    }

    override fun onADReceive() {

    }

    override fun onADExposure() {

    }

    override fun onADClicked() {

    }

    override fun onADLeftApplication() {
        Log.i(ContentValues.TAG, "onADLeftApplication")
    }

    fun onADOpenOverlay() {
        Log.i(ContentValues.TAG, "onADOpenOverlay")
    }

    fun onADCloseOverlay() {
        Log.i(ContentValues.TAG, "onADCloseOverlay")
    }

    override fun onADClosed() {

    }
}
