/*
 * One method a page implements to re-apply its colours on demand.
 */
package app.theme;

/**
 * A page that recolours itself for the day/night setting.
 */
public interface DayNightAware {
    void applyDayNightMode();
}
