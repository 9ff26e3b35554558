/*
 * Turns legacy section-sign strings into BungeeCord components. It prefers a reflected parser
 * handle and falls back to TextComponent.fromLegacyText. chat also strips open-URL click actions
 * through the whole component tree. denyLogin cancels a login and attaches the reason through a
 * reflected setter, or else through the deprecated setCancelReason.
 */
package com.rallavel.plugin.bungee.text;

import com.rallavel.plugin.bungee.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.LoginEvent;

/**
 * The one place that touches BungeeCord's text types.
 *
 * <p>Strings are in the legacy section-sign form.</p>
 */
public final class BungeeText {

    private BungeeText() {
    }

    /**
     * A component parsed from the legacy form, through {@link Reflect#FROM_LEGACY} where it is
     * available, otherwise through the plain builder. A null string counts as empty.
     */
    public static BaseComponent of(String legacySection) {
        String s = legacySection == null ? "" : legacySection;
        MethodHandle fromLegacy = Reflect.FROM_LEGACY;
        if (fromLegacy != null) {
            try {
                // Any throwable here, including a failed cast of the result, falls through to
                // legacy(s), so of never fails on parsing.
                return (BaseComponent) fromLegacy.invoke(s);
            } catch (Throwable ignored) {
                // fall through to the version-independent builder
            }
        }
        return legacy(s);
    }

    /**
     * As {@link #of(String)}, but with open-URL click actions removed from the component and
     * all its children.
     */
    public static BaseComponent chat(String legacySection) {
        BaseComponent line = of(legacySection);
        // unlink changes the component in place, so chat returns the same object that of produced.
        unlink(line);
        return line;
    }

    /**
     * Recurses depth-first through getExtra. Only OPEN_URL actions are cleared; other click
     * actions and hover events stay.
     */
    private static void unlink(BaseComponent component) {
        ClickEvent click = component.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) {
            component.setClickEvent(null);
        }
        List<BaseComponent> extra = component.getExtra();
        if (extra != null) {
            for (BaseComponent child : extra) {
                unlink(child);
            }
        }
    }

    /**
     * Cancel a login and say why. The reason is best-effort: the cancel stands even if setting
     * the reason fails. A null reason leaves the existing cancel reason in place.
     */
    public static void denyLogin(LoginEvent event, String legacySection) {
        // The cancel happens first, so a failure anywhere in the reason path still leaves the
        // login denied.
        event.setCancelled(true);
        if (legacySection == null) {
            return;
        }
        try {
            BaseComponent reason = of(legacySection);
            MethodHandle setReason = Reflect.LOGIN_SET_REASON;
            if (setReason != null) {
                setReason.invoke(event, reason);
            } else {
                cancelReason(event, reason);
            }
        } catch (Throwable ignored) {
            // the cancellation already stands on its own
        }
    }

    // Fallback where Reflect.LOGIN_SET_REASON is unavailable.
    @SuppressWarnings("deprecation")
    private static void cancelReason(LoginEvent event, BaseComponent reason) {
        // The deprecated overload takes an array, so the single reason is wrapped as a one-element
        // array.
        event.setCancelReason(new BaseComponent[]{reason});
    }

    /**
     * The plain builder, used where {@link Reflect#FROM_LEGACY} is unavailable or fails.
     */
    static BaseComponent legacy(String legacySection) {
        // fromLegacyText returns an array, one component per style run; the TextComponent
        // constructor adds them as children under one root, matching the single component that of
        // returns.
        return new TextComponent(TextComponent.fromLegacyText(legacySection));
    }
}
