/*
 * Creates an empty AnimationDrawable and loads two frame bitmaps from drawable resources in the
 * constructor. The casts throw ClassCastException if either resource is not a bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.th.ringtone.maker.R;

public class AnimationHolder {
    private AnimationDrawable animation = new AnimationDrawable();

    public AnimationHolder(Context context, ImageView imageView) {
        BitmapDrawable frame1 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.anim1);
        BitmapDrawable frame2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.anim2);
    }
}
