/*
 * Operations an ad format offers: setup, availability check, load, show, hide, reload by string
 * key, and replacing its ad unit ids.
 */
package in.mellavo.admon.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AdModelInterface {
    void initialize();

    boolean isAvailable(@NotNull String placementName);

    boolean load(@NotNull String placementName);

    boolean show(@NotNull String placementName);

    boolean hide();

    void reload(@NotNull String placementName);

    void updateAdUnit(@NotNull String placementName, @NotNull List<String> adUnitIds);

}
