/*
 * Turns recognized text elements into plain text ordered by line. buildText takes the elements
 * that filterBlocks keeps, groups them into lines by vertical center, and lets appendLine write
 * each line, substituting text from a caller map keyed by getBlockKey. filterBlocks drops steeply
 * tilted elements. When one priced product region clearly stands out by text height, it narrows
 * the result to that region's elements.
 */
package app.immutable;

import app.offers.BoundsExtractor;
import app.offers.OfferParser;
import app.offers.RidePatterns;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.text.FrameSource;
import app.text.TextBlock;
import app.text.TextElement;

public abstract class TextLayoutUtil {
    public static ModuleComponentFactory componentFactory;

    public static void appendLine(StringBuilder sb, ArrayList line, Map map) {
        // Elements are ordered by the BoundsExtractor(4) key before writing; a space separates
        // elements except at the start of the buffer or right after a newline.
        line.sort(Comparator.comparingInt(new BoundsExtractor(4)));
        Iterator it = line.iterator();
        while (it.hasNext()) {
            TextElement element = (TextElement) it.next();
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append(' ');
            }
            // Replacement text is looked up by text plus bounds, so the same words at two
            // positions can be replaced separately.
            sb.append((String) map.getOrDefault(getBlockKey(element), element.getText()));
        }
        if (!line.isEmpty()) {
            sb.append('\n');
        }
    }

    public static ArrayList filterBlocks(FrameSource frameSource) {
        List elements;
        ArrayList visible = new ArrayList();
        Iterator it = Collections.unmodifiableList(frameSource.blocks).iterator();
        while (it.hasNext()) {
            TextBlock block = (TextBlock) it.next();
            // The element list is read under the block's lock but iterated outside it.
            synchronized (block) {
                elements = block.lines;
            }
            Iterator it2 = elements.iterator();
            while (it2.hasNext()) {
                TextElement element = (TextElement) it2.next();
                Point[] corners = element.cornerPoints;
                // skips elements tilted too steeply to belong to a horizontal line
                if (corners == null || corners.length < 2 || Math.abs(corners[1].y - corners[0].y) <= Math.abs(corners[1].x - corners[0].x) * 0.58f) {
                    visible.add(element);
                }
            }
        }
        Pattern pattern = RidePatterns.productPattern;
        ArrayList sorted = new ArrayList(visible);
        sorted.sort(Comparator.comparingInt(new BoundsExtractor(0)));
        ArrayList products = new ArrayList();
        Iterator it3 = sorted.iterator();
        while (it3.hasNext()) {
            TextElement candidate = (TextElement) it3.next();
            if (candidate.bounds != null && RidePatterns.productPattern.matcher(candidate.getText()).find()) {
                products.add(candidate);
            }
        }
        float bestHeight = 0.0f;
        float otherHeight = 0.0f;
        int offerCount = 0;
        ArrayList bestOffer = null;
        for (int i = 0; i < products.size(); i++) {
            TextElement product = (TextElement) products.get(i);
            Rect productBounds = product.bounds;
            int bottomLimit = Integer.MAX_VALUE;
            int next = i + 1;
            if (next < products.size()) {
                bottomLimit = ((TextElement) products.get(next)).bounds.top;
            }
            TextElement accepted = null;
            boolean hasExclusive = RidePatterns.exclusivePattern.matcher(product.getText()).find();
            float priceHeight = 0.0f;
            boolean hasPrice = false;
            Iterator it4 = sorted.iterator();
            while (it4.hasNext()) {
                TextElement other = (TextElement) it4.next();
                Rect otherBounds = other.bounds;
                // An element is skipped when its bounds are missing, when its center lies more
                // than half a product height above the product's top, or when it starts at or
                // below the current limit.
                if (otherBounds == null || otherBounds.exactCenterY() < productBounds.top - productBounds.height() / 2.0f || otherBounds.top >= bottomLimit) {
                    continue;
                }
                if (Math.abs(otherBounds.exactCenterY() - productBounds.exactCenterY()) <= productBounds.height() * 2.5f && RidePatterns.exclusivePattern.matcher(other.getText()).find()) {
                    hasExclusive = true;
                }
                if (OfferParser.PRICE_PATTERN.matcher(other.getText()).find() || other.getText().contains("$")) {
                    hasPrice = true;
                }
                if (other.getText().trim().matches("\\$\\s*\\d{1,3}(?:[.,]\\d{2})?")) {
                    priceHeight = Math.max(priceHeight, otherBounds.height());
                }
                // The accept check runs before the complete check, so an element matching both
                // ends the scan as accepted; a complete match alone instead raises the limit to
                // that element's top.
                if (otherBounds.top >= productBounds.top && RidePatterns.acceptPattern.matcher(other.getText()).matches()) {
                    accepted = other;
                    break;
                }
                if (otherBounds.top > productBounds.bottom && RidePatterns.completePattern.matcher(other.getText()).find()) {
                    bottomLimit = otherBounds.top;
                    break;
                }
            }
            // A product counts as an offer only when some price text was seen and it is either
            // exclusive or has an accepted element; otherwise its height only raises otherHeight.
            if (!hasPrice || (!hasExclusive && accepted == null)) {
                otherHeight = Math.max(otherHeight, Math.max(productBounds.height(), priceHeight));
            } else {
                if (accepted != null) {
                    // Example: accepted bounds from 200 to 240 give a limit of 240 + max(4, 10) =
                    // 250, unless the earlier limit is already lower.
                    bottomLimit = Math.min(bottomLimit, accepted.bounds.bottom + Math.max(4, accepted.bounds.height() / 4));
                }
                ArrayList offer = new ArrayList();
                int topMargin = Math.max(4, productBounds.height() / 2);
                Iterator it5 = sorted.iterator();
                while (it5.hasNext()) {
                    TextElement member = (TextElement) it5.next();
                    Rect memberBounds = member.bounds;
                    // Members are chosen by vertical center, from half a product height (at least
                    // 4 pixels) above the product's top down to, but not including, the limit.
                    if (memberBounds != null && memberBounds.exactCenterY() >= productBounds.top - topMargin && memberBounds.exactCenterY() < bottomLimit) {
                        offer.add(member);
                    }
                }
                float offerHeight = Math.max(productBounds.height(), priceHeight);
                // A taller offer replaces the best one and moves the old best height into
                // otherHeight; on a tie the earlier offer stays best.
                if (offerHeight > bestHeight) {
                    otherHeight = Math.max(otherHeight, bestHeight);
                    bestOffer = offer;
                    bestHeight = offerHeight;
                } else {
                    otherHeight = Math.max(otherHeight, offerHeight);
                }
                offerCount++;
            }
        }
        // Example: best 50 with otherHeight 30 gives 50 >= 48, so the offer is returned. With best
        // 40 the sorted elements are returned instead, unless there is exactly one product and one
        // offer.
        return (offerCount == 1 && products.size() == 1) || (offerCount > 0 && bestHeight >= otherHeight * 1.6f) ? bestOffer : sorted;
    }

    public static String buildText(FrameSource frameSource, Map map) {
        ArrayList elements = new ArrayList(filterBlocks(frameSource));
        elements.sort(Comparator.comparingInt(new BoundsExtractor(2)).thenComparingInt(new BoundsExtractor(3)));
        StringBuilder sb = new StringBuilder();
        ArrayList line = new ArrayList();
        float lineCenter = 0.0f;
        int lineHeight = 0;
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            TextElement element = (TextElement) it.next();
            Rect bounds = getBounds(element);
            // An element starts a new line when its center is more than half the larger height
            // away from the line's center. Example: line center 100 and height 20; an element with
            // center 108 and height 16 joins (8 <= 10), while one with center 112 does not.
            if (!line.isEmpty() && Math.abs(bounds.exactCenterY() - lineCenter) > Math.max(lineHeight, bounds.height()) * 0.5f) {
                appendLine(sb, line, map);
                line.clear();
            }
            if (line.isEmpty()) {
                lineCenter = bounds.exactCenterY();
                lineHeight = bounds.height();
            }
            line.add(element);
        }
        appendLine(sb, line, map);
        return sb.toString();
    }

    public static Rect getBounds(TextElement element) {
        Rect rect = element.bounds;
        // Missing bounds become a 1-pixel box at the bottom of the integer range, which gives such
        // elements a usable center, height and key.
        return rect != null ? rect : new Rect(0, Integer.MAX_VALUE - 1, 1, Integer.MAX_VALUE);
    }

    public static String getBlockKey(TextElement element) {
        return element.getText() + "|" + getBounds(element).flattenToString();
    }
}
