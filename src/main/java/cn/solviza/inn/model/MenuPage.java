/*
 * Value object for one side-menu entry: an icon resource, the Fragment class to show and a title,
 * which getTag also returns as the entry's tag.
 */
package cn.solviza.inn.model;

/**
 * 侧滑菜单的一页：图标、对应的Fragment和标签
 */
public class MenuPage {
    private int iconResId;
    private Class<?> fragmentClass;
    private String title;

    public MenuPage(int iconResId, Class<?> fragmentClass, String title) {
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
        this.title = title;
    }

    public String getTag() {
        return title;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }
}
