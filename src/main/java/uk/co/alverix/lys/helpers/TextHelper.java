package uk.co.alverix.lys.helpers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper functions for formatting/styling strings (e.g. for TextViews)
 */

public class TextHelper {

    /**
     * Use this public static method to create the custom styled spannable string builder
     *
     * @param labelText the text to apply the styling to
     * @param keywords  regular expression matching the parts of labelText to style
     * @param style     the style to apply to the keywords
     * @return SpannableStringBuilder a new instance of SpannableStringBuilder with the style
     * applied to all keywords in labelText
     */
    public static SpannableStringBuilder styleMatches(String labelText, String keywords, StyleSpan
            style) {

        SpannableStringBuilder sb = new SpannableStringBuilder(labelText);
        // keywords is a regular expression. Literal text containing characters such as '.' or '('
        // needs Pattern.quote.
        Pattern pattern = Pattern.compile(keywords);
        Matcher matcher = pattern.matcher(labelText);

        while (matcher.find()) {
            int pos = matcher.start();
            int end = matcher.end();
            // A new span is made per match, because setting one span object again would move it
            // rather than add a second range.
            StyleSpan span = new StyleSpan(style.getStyle());
            sb.setSpan(span, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    public static SpannableStringBuilder applyTypefaceSpan(String labelText, String keyword, TypefaceSpan
            tf) {
        SpannableStringBuilder sb = new SpannableStringBuilder(labelText);

        // Only the first occurrence gets the span.
        int pos = labelText.indexOf(keyword);
        int end = pos + keyword.length();

        // When the keyword is not found, the text comes back unstyled.
        if (pos == -1)
            return sb;

        sb.setSpan(tf, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static SpannableStringBuilder styleAll(String labelText, String[] matchers, StyleSpan
            style) {
        SpannableStringBuilder sb = new SpannableStringBuilder(labelText);

        // Each matcher styles only its first occurrence. The first matcher not found ends the
        // loop, so the matchers after it stay unstyled.
        for (String matcher : matchers) {
            int pos = labelText.indexOf(matcher);
            if (pos == -1)
                return sb;
            int end = pos + matcher.length();
            sb.setSpan(new StyleSpan(style.getStyle()), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static String replacePlaceholders(String text, String... replacements) {

        // Placeholders are %1, %2 and so on, replaced in order. The loop stops at the first one
        // missing from text, and extra replacements are ignored.
        for (int i = 1; i <= replacements.length; i++) {

            String placeholder = "%" + i;

            if (!text.contains(placeholder))
                break;

            text = text.replace(placeholder, replacements[i - 1]);
        }

        return text;
    }

    // TypefaceSpan that applies a given Typeface, faking bold/italic the typeface lacks
    public static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }
            // Styles the paint asked for that tf lacks. For example, an old BOLD_ITALIC (3) over a
            // NORMAL tf (0) gives fake = 3, so both fake bold and skew are applied.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A negative skew slants the glyphs right to imitate italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
    }

}
