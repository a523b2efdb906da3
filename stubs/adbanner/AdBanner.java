// Stand-in for the ad service's banner view: it shows a solid banner with the word "Ad" and
// fetches nothing. It keeps the publisher id exactly as given and never decodes or sends it.
package adbanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdBanner extends View {
    public final String publisher_id;

    public AdBanner(Context context, String publisher_id) {
        super(context);
        this.publisher_id = publisher_id;
    }

    @Override
    protected void onMeasure(int width_spec, int height_spec) {
        // A standard banner is 50dp high across the whole width.
        setMeasuredDimension(getDefaultSize(0, width_spec),
                (int) (50 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(getHeight() / 2f);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, (getHeight() - p.ascent() - p.descent()) / 2, p);
    }
}
