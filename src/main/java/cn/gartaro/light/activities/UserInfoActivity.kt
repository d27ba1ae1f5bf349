/*
 * Shows the signed-in user's profile, read from the locally saved user info, and lets the user
 * rename, change or reset the password, log out and replace the avatar. Picking an avatar runs
 * through several callbacks in order. The image chooser result arrives in onActivityResult. A
 * storage-permission request may come next, with the picked URI held in mCropImageUri until
 * onRequestPermissionsResult. Then comes an oval crop, and showCropedImage shrinks, displays and
 * uploads the result. Rename and avatar changes call the server first and only then rewrite the
 * saved user record.
 */
package cn.gartaro.light.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import cn.gartaro.light.R
import cn.gartaro.light.dialog.PromptInputDialog
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.utils.SpUtil

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserInfoActivity : BaseActivity() {
    private val REQUEST_CODE_CHOOSE_VIA_GALLERY = 100
    /**
     * Holds the picked image across the permission request: it is set only when read permission is
     * needed and is read back in onRequestPermissionsResult, staying Uri.EMPTY otherwise.
     */
    private var mCropImageUri: Uri = Uri.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco is initialized before setContentView so the SimpleDraweeView in the layout can be
        // inflated.
        Fresco.initialize(this)

        setContentView(R.layout.activity_userinfo)
        setTitle("用户基本信息")

        // Fields come from the saved record, not the server; the rename and avatar flows below
        // update that record so later reads match.
        val userInfo = SpUtil.getUserInfo(this)
        findViewById<TextView>(R.id.mTvUserName).text= userInfo.nickName
        findViewById<TextView>(R.id.mTvPhone).text = userInfo.phone

        findViewById<LinearLayout>(R.id.mLyChangePassword).setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mResetPwdUsingPhone).setOnClickListener {
            // Reads the saved record at click time and passes its phone with phoneEditable set to
            // false.
            val userInfo = SpUtil.getUserInfo(this)
            val intent = Intent(this, ResetPasswordActivity::class.java)
            intent.putExtra("phone", userInfo.phone)
            intent.putExtra("phoneEditable", false)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.mTvSumit).setOnClickListener {
            // withLoading wraps the whole logout; logout itself switches to Main for clearing data
            // and navigating.
            MainScope().launch {
                withLoading {
                    logout()
                }
            }
        }

        // setup dialog.
        val t = userInfo.nickName
        val listener = object : PromptInputDialog.PromptDialogListener {
            override fun onClicked(which: Int, text: String) {
                // Empty text and every button other than the positive one are ignored, so only a
                // non-empty confirmed name reaches changeUserNickName.
                if (text.isEmpty()) {
                    return
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    changeUserNickName(text)
                }
            }
        }

        // The dialog is built once, with the nickname read in onCreate, and reused for every tap.
        val renameDialog = PromptInputDialog(t, listener)
        findViewById<LinearLayout>(R.id.mUserNameLabel).setOnClickListener {
            renameDialog.show(supportFragmentManager, "rename")
        }

        findViewById<LinearLayout>(R.id.mTvPhoneLayout).setOnClickListener {
            Toase("暂不支持修改")
        }

        // avatar
        findViewById<LinearLayout>(R.id.mLyHeadImage).setOnClickListener {
            // The chosen image comes back in onActivityResult under
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(this)
        }

        if (true) {
            val userInfo = SpUtil.getUserInfo(this)
            findViewById<SimpleDraweeView>(R.id.mIvHeadImage)
                .setImageURI(userInfo.avatar)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or crop ends here with no change; a failed crop (204) is reported below.
        if (resultCode != Activity.RESULT_OK && resultCode != 204) {
            return
        }

        intent ?: return

        // The 204 branch is tested before the pick branch, so a failed crop never falls through to
        // the pick handling.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)

            val uri = result.uri
            showCropedImage(uri)

        } else if (resultCode == 204) {
            Toase("crop error.")

        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            val uri = CropImage.getPickImageResultUri(this, data)

            // When reading the URI needs storage permission, cropping is deferred under request
            // code 201 until the user answers.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, uri)) {
                mCropImageUri = uri
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            } else {
                startCropImage(uri)
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            // An empty grantResults, as from an interrupted request, is treated as a denial.
            if ((!grantResults.isEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startCropImage(mCropImageUri)
            } else {
                Toase("授权失败")
            }
        }
    }

    private fun showCropedImage(resultUri: Uri) {
        println(resultUri.toString())

        val file = File(resultUri.path!!)
        val contentUri = FileProvider.getUriForFile(this, "cn.gartaro.light.fileprovider", file)
        println(contentUri.toString())

        var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
        // Scales and centre-crops to 256x256: a 1080x1440 crop is scaled to 256x341, then its
        // middle 256 rows are kept.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 256, 256)
        Toase("width: ${bitmap.width}, height: ${bitmap.height}")

        // The new bitmap is shown before the upload starts.
        findViewById<SimpleDraweeView>(R.id.mIvHeadImage)
            .setImageBitmap(bitmap)

        if (true) {
            MainScope().launch {
                withLoading {
                    val avatarUrl = withContext(Dispatchers.IO) {
                        val bao = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument 0 does not lower image quality.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bao)
                        val imageByte = bao.toByteArray()

                        // Compression and upload run on the IO dispatcher; the value returned by
                        // the upload is stored as the avatar below.
                        GartaRo.i().uploadUserAvatar(imageByte)
                    }

                    // store the new avatar in the saved user info.
                    val userInfo = SpUtil.getUserInfo(this@UserInfoActivity)
                    userInfo.avatar = avatarUrl
                    SpUtil.setUserInfo(this@UserInfoActivity, userInfo)
                }
            }
        }
    }

    private fun startCropImage(picUri: Uri) {
        // The cropped image returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(picUri)
            .setCropShape(CropImageView.CropShape.OVAL)
            .start(this)
    }

    private fun changeUserNickName(nickName: String) {
        MainScope().launch {
            withLoading {
                // The server rename runs first; the saved record and the label update only after
                // it returns, back on the main thread.
                withContext(Dispatchers.IO) {
                    GartaRo.i().changeUserNickName(nickName)
                }

                val userInfo = SpUtil.getUserInfo(this@UserInfoActivity)
                userInfo.nickName = nickName
                SpUtil.setUserInfo(this@UserInfoActivity, userInfo)
                findViewById<TextView>(R.id.mTvUserName).text = nickName
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // no background work is done here.
        }

        withContext(Dispatchers.Main) {
            SpUtil.clearUserData(this@UserInfoActivity)
            val intent = Intent(this@UserInfoActivity, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the task, so Back cannot return to this
            // screen after logout.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
