/*
 * Operations an ad format offers: setup, availability check, load, show, hide, reload by string
 * key, and replacing its ad unit ids.
 */
package in.mellavo.admon.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AdModelInterface {
    void initialize();

    boolean isAvailable(@NotNull String str);

    boolean load(@NotNull String str);

    boolean show(@NotNull String str);

    boolean hide();

    void reload(@NotNull String str);

    void updateAdUnit(@NotNull String str, @NotNull List<String> adUnitIds);

}
