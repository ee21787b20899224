/*
 * Shows a management portal as an embedded WebView beneath optional native controls: a profile
 * toggle, a back button and an error line. Web file-chooser requests are routed to the system
 * document picker or camera, and the result is returned through the single pending callback held
 * in fileCb. A JavaScript bridge hands ID card data back into idCard, which opens a dialog. The
 * WebView reference is kept in web so that disposal and release can stop and destroy it.
 */
package com.quarilin.management

import android.content.ActivityNotFoundException
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

@Composable fun ManagementPortal(onBack:()->Unit,joining:Boolean=false,sessionToken:String=""){val c=LocalContext.current
 var web by remember{mutableStateOf<WebView?>(null)}
 var fileCb by remember{mutableStateOf<ValueCallback<Array<Uri>>?>(null)}
 var photo by remember{mutableStateOf<Uri?>(null)}
 var idCard by remember{mutableStateOf<JSONObject?>(null)}
 var err by remember{mutableStateOf("")}
 // A cancelled pick yields null, which is passed on as a null array; fileCb is cleared so each
 // chooser callback is answered once.
 val filePicker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){u->fileCb?.onReceiveValue(u?.let{arrayOf(it)});fileCb=null}
 // The captured file is returned only when the camera reports success and a target URI was
 // prepared; otherwise the page receives null.
 val takePhoto=rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()){ok->fileCb?.onReceiveValue(if(ok&&photo!=null)arrayOf(photo!!)else null);fileCb=null}
 // Answers any outstanding chooser with null before tearing down the WebView, so the page is not
 // left waiting on a callback that will never arrive.
 DisposableEffect(Unit){onDispose{fileCb?.onReceiveValue(null);fileCb=null;web?.apply{stopLoading();clearHistory();destroy()};web=null}}
 var showProfile by remember{mutableStateOf(false)}
 Column(Modifier.fillMaxSize(),Arrangement.Top,Alignment.Start){
 // The profile toggle appears only for a non-joining session with a non-empty token.
 if(!joining && sessionToken.isNotEmpty()){OutlinedButton(onClick={showProfile=!showProfile},Modifier.fillMaxWidth().padding(12.dp)){Text(if(showProfile) "Back to Dashboard" else "My Profile / Edit Profile / ID Card")}}
 if(showProfile) NativeManagementProfile(sessionToken)
 if(joining){TextButton(onClick=onBack){Text("Back")}}
 if(err.isNotEmpty())Text(err,Modifier.padding(12.dp))
 // Opening the profile removes the WebView from the layout and destroys it; the dashboard builds a new one.
 if(!showProfile) AndroidView({ WebView(it).also{w->web=w
 // The bridge callback stores the received JSON in idCard, which triggers the dialog shown at the
 // end of the column.
 w.addJavascriptInterface(ManagementDocuments(c){idCard=it},"SaarthiDocuments")
  w.settings.javaScriptEnabled=true; w.settings.domStorageEnabled=false; w.settings.cacheMode=WebSettings.LOAD_NO_CACHE
  w.settings.allowFileAccess=false; w.settings.allowContentAccess=true; w.settings.mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW; w.settings.setSupportMultipleWindows(false)
  w.webViewClient=object:WebViewClient(){
   override fun onPageFinished(view: WebView, url: String) {
     // Runs after every finished page load, not only the first one, whenever a session token is
     // present.
     if (sessionToken.isNotEmpty()) view.evaluateJavascript("document.documentElement.classList.add('native-management');", null)
   }
   // only the management section of the portal host may load inside the WebView
   override fun shouldOverrideUrlLoading(v:WebView,r:WebResourceRequest):Boolean{val u=r.url;return !(u.scheme=="https"&&u.host=="portal.example"&&(u.path?:"").startsWith("/management"))};override fun onReceivedSslError(v:WebView,h:SslErrorHandler,e:SslError){h.cancel();err="Secure connection failed. Check connection and retry."}}
  // Any previous pending callback is answered with null first. Accept types are filtered against a
  // fixed list; if none match, for example ["text/plain"], the picker falls back to JPEG, PNG and
  // PDF. It returns true even when no activity is found, after answering with null.
  w.webChromeClient=object:WebChromeClient(){override fun onShowFileChooser(v:WebView,cb:ValueCallback<Array<Uri>>,p:FileChooserParams):Boolean{fileCb?.onReceiveValue(null);fileCb=cb;return try{if(p.isCaptureEnabled){val d=File(c.cacheDir,"face-capture").apply{mkdirs()};val f=File.createTempFile("management-",".jpg",d);photo=FileProvider.getUriForFile(c,"${c.packageName}.faceprovider",f);takePhoto.launch(photo!!)}else{filePicker.launch(p.acceptTypes.filter{it in listOf("image/*","image/jpeg","image/png","application/pdf","video/mp4")}.toTypedArray().ifEmpty{arrayOf("image/jpeg","image/png","application/pdf")})};true}catch(_:ActivityNotFoundException){fileCb?.onReceiveValue(null);fileCb=null;err="No camera or file picker available.";true}}}
  // The token is placed in the fragment only when it is exactly 43 characters from [A-Za-z0-9_-],
  // so a 42-character token adds nothing. On release, the WebView is destroyed only if it is still
  // the one held in web.
  w.loadUrl("https://portal.example/management/${if(joining)"?join=1" else ""}${if(Regex("[A-Za-z0-9_-]{43}").matches(sessionToken))"#session=$sessionToken" else ""}")}},Modifier.weight(1f),onRelease={w->if(web===w){w.stopLoading();w.clearHistory();w.destroy();web=null}}) }
 // Dismissing the dialog clears idCard, which removes the dialog.
 idCard?.let{StaffIdCardDialog(it){idCard=null}}}
