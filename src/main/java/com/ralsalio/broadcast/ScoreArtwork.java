/*
 * Renders a ScoreSnapshot as a lower-third panel on a transparent 1280x720 bitmap. Each line is
 * drawn through text(), which shortens strings to fit a width chosen from where they are drawn.
 * When stale is set, the status slot shows an amber warning instead of the match status.
 */
package com.ralsalio.broadcast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Locale;

/** Draws the score lower-third onto a 1280x720 frame. */
final class ScoreArtwork {
    static Bitmap draw(ScoreSnapshot score, boolean stale) {
        // An ARGB_8888 bitmap starts fully transparent, so only the panel at the bottom is opaque.
        Bitmap image = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(10, 40, 39));
        canvas.drawRect(24, 514, 1256, 700, paint);
        paint.setColor(Color.rgb(206, 244, 92));
        canvas.drawRect(24, 514, 32, 700, paint);
        text(canvas, paint, "SCOREBOARD", 50, 544, 17, 0xffcef45c, true);
        text(canvas, paint,
                stale ? "SCORE CONNECTION LOST • LAST KNOWN SCORE" : score.status.toUpperCase(Locale.ROOT),
                690, 544, 17, stale ? 0xffffca66 : Color.WHITE, true);
        text(canvas, paint, score.team + "  vs  " + score.opposition, 50, 586, 27, Color.WHITE, true);
        text(canvas, paint, score.runs + "/" + score.wickets, 870, 593, 45, 0xffcef45c, true);
        text(canvas, paint, score.overs() + " / " + score.maxOvers + " OV", 1060, 587, 23, Color.WHITE, true);
        text(canvas, paint, score.batters, 50, 623, 23, Color.WHITE, false);
        text(canvas, paint, score.bowler, 50, 655, 21, 0xffcee1de, false);
        text(canvas, paint, score.chase, 50, 686, 20, 0xffcef45c, true);
        return image;
    }

    private static void text(Canvas c, Paint p, String value, float x, float y, float sp, int color, boolean bold) {
        p.setColor(color); p.setTextSize(sp); p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // The width limit is keyed on the exact coordinates draw() uses. The team line gets 790 px
        // so it stops before the score at x 870, the status at x 690 gets 540, and the batters
        // line gets 1170. Every other position, including any new one, gets the 1180 default.
        float limit = y==586 ? 790 : (y==623 ? 1170 : (y==544 && x==690 ? 540 : 1180));
        String display = value;
        while (display.length()>1 && p.measureText(display)>limit) display = display.substring(0, display.length()-2)+"…";
        c.drawText(display, x, y, p);
    }
}
