/*
 * Slides the logo up into place over two seconds while a background thread waits the same time,
 * then opens Usage if the "Login" preferences say the user is logged in, otherwise Main.
 */
package sy.aya.ayaispusage

import android.content.Intent
import android.os.Bundle
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        //Image
        findViewById<ImageView>(R.id.splash_logo).post{

            // Runs inside post so the logo has been laid out and its height is known; the logo
            // starts one image height below its place and moves up.
            val animate = TranslateAnimation(0F,0F,findViewById<ImageView>(R.id.splash_logo).height.toFloat(),0F)
            animate.duration = 2000
            findViewById<ImageView>(R.id.splash_logo).startAnimation(animate)
        }

        //Splash Screen
        object : Thread() {
            override fun run() {
                try {
                    // Waits on this background thread so the UI thread stays free to draw the
                    // animation.
                    sleep(2000)
                    val intent = if(!getSharedPreferences("Login",MODE_PRIVATE).getBoolean("LoggedIn",false)){
                        Intent(baseContext,Main::class.java) }
                    else {
                        Intent(baseContext,Usage::class.java) }
                    startActivity(intent)
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    finish()
                } catch (e: Exception) {
                }
            }
        }.start()
    }
}
