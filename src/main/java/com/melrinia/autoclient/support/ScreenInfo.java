package com.melrinia.autoclient.support;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Структура, содержащая информацию об экране клиента.
 */
class ScreenInfo {

    int screenWidth;

    int screenHeight;

    int colorDepth;

    int usableHeight;

    int usableWidth;

    int pixelDepth;

    int bitDepth;

    int dpiX;

    int dpiY;

    int fontDpiX;

    int fontDpiY;

    boolean hasFontHints;

    int uiScale;

    /**
     * Экземпляр <code>ScreenInfo</code> с нулевыми значениями. Используется как резервное хранилище данных об окружении
     * при недоступности тулкита.
     */
    private static final ScreenInfo defaultInstance = new ScreenInfo();

    /**
     * Обращается к тулкиту системы и получает информацию об окружении приложения, сохраняя ее в объект-запись.
     *
     * @return объект-запись об окружении приложения.
     */
    ScreenInfo probe() {
        // Any failure, such as HeadlessException without a display, returns the shared all-zero
        // instance, and values already set on this object are not returned.
        try {
            Toolkit kit = Toolkit.getDefaultToolkit();
            colorDepth = kit.getColorModel().getPixelSize();
            screenWidth = kit.getScreenSize().width;
            screenHeight = kit.getScreenSize().height;
            final GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            Insets insets = kit.getScreenInsets(config);
            // A 1080-pixel screen with a 40-pixel bottom taskbar gives 1040.
            usableHeight = screenHeight - insets.top - insets.bottom;
            usableWidth = screenWidth - insets.left - insets.right;
            pixelDepth = config.getColorModel().getPixelSize();
            bitDepth = config.getDevice().getDisplayMode().getBitDepth();
            // All four take the single toolkit resolution.
            dpiX = dpiY = fontDpiX = fontDpiY = kit.getScreenResolution();
            @SuppressWarnings("unchecked")
            Map<RenderingHints.Key, ?> hints = (Map<RenderingHints.Key, ?>) kit.getDesktopProperty("awt.font.desktophints");
            // false when the desktop supplies no font hints.
            hasFontHints = hints != null && !hints.isEmpty();
            return this;
        } catch (Exception e) {
            return defaultInstance;
        }
    }
}
