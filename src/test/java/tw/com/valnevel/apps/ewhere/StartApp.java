package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as users run it here (README): Robolectric plays the phone. The loopback servers of stubs/
 * start, the companion app stand-in is installed, the app's server setting points at them, and the
 * launcher activity starts as Android starts it. Each screen shown is printed and saved under
 * target/screens/. With -Dphone=NUMBER -Dpassword=PW an account is made on the sign-in stand-in and the
 * phone is signed in to it first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		File dir = new File("target/screens");
		dir.mkdirs();
		phone.onShown = activity -> {
			System.out.println("screen: " + activity.getClass().getSimpleName());
			phone.pump();
			save(activity, new File(dir, phone.shown.size() + "-" + activity.getClass().getSimpleName() + ".png"));
		};
		if (System.getProperty("phone") != null) {
			phone.signIn("Me", System.getProperty("phone"), System.getProperty("password", "secret1"));
		}
		phone.launch();
		phone.run(Long.getLong("seconds", 3) * 1000);
		save(phone.current(), new File(dir, "last-" + phone.current().getClass().getSimpleName() + ".png"));
	}

	private static void save(Activity activity, File file) {
		View view = activity.getWindow().getDecorView();
		int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
