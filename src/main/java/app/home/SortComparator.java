/*
 * Comparator that applies one of four orderings chosen by kind, with delegate holding what that
 * ordering needs. That is a SeasonMapper, another SortComparator to chain, a target Rational, or
 * the MaterialButtonToggleGroup whose buttons are being sorted. Kinds 0 and 1 only add a tiebreak
 * after the delegate's own result.
 */
package app.home;

import android.util.Rational;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.nortano.app.domain.model.SportMatch;

import kotlin.comparisons.ComparisonsKt;

import mapping.SeasonMapper;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object delegate;

    public SortComparator(Object obj, int kind) {
        this.kind = kind;
        this.delegate = obj;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Ties are broken by putting running matches before ended ones.
                int compare = ((SeasonMapper) this.delegate).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((SportMatch) left).isEnded() ? 1 : 0), Integer.valueOf(((SportMatch) right).isEnded() ? 1 : 0)) : compare;
            case 1:
                // Ties are broken by start time.
                int compare2 = ((SortComparator) this.delegate).compare(left, right);
                // Earlier start times sort first, because the values are compared in ascending
                // order.
                return compare2 == 0 ? ComparisonsKt.compareValues(Long.valueOf(((SportMatch) left).getStartTimeMs()), Long.valueOf(((SportMatch) right).getStartTimeMs())) : compare2;
            case 2:
                // Ratios closer to the target ratio come first.
                Rational rational = (Rational) left;
                Rational rational2 = (Rational) right;
                Rational rational3 = (Rational) this.delegate;
                float floatValue = rational.floatValue();
                float floatValue2 = rational3.floatValue();
                // Closeness is the smaller ratio divided by the larger, so it lies in (0, 1]. For
                // a target of 16:9 (about 1.778), a ratio of 4:3 gives 1.333 / 1.778 = 0.75.
                float closeness = floatValue > floatValue2 ? floatValue2 / floatValue : floatValue / floatValue2;
                float floatValue3 = rational2.floatValue();
                float floatValue4 = rational3.floatValue();
                // The arguments are swapped so that higher closeness sorts first. A ratio of 16:10
                // gives 0.9 against 0.75, so the result is positive and 4:3 is placed after 16:10.
                return Float.compare(floatValue3 > floatValue4 ? floatValue4 / floatValue3 : floatValue3 / floatValue4, closeness);
            default:
                MaterialButton materialButton = (MaterialButton) left;
                MaterialButton materialButton2 = (MaterialButton) right;
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.delegate;
                // Buttons are ordered first by checked state and then by pressed state, with false before
                // true in both. They are finally ordered by their child index in the group, so two
                // distinct children never tie.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                return compareTo == 0 ? (compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()))) == 0 ? Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2))) : compareTo : compareTo;
        }
    }
}
