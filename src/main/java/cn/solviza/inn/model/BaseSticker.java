package cn.solviza.inn.model;

/**
 * 贴纸的公共部分：位置、大小都是相对于背景照片的比例
 */
public class BaseSticker
{
	/**
	 * 中心点X / 背景宽度
	 */
	public float relativeX;

	/**
	 * 中心点Y / 背景高度
	 */
	public float relativeY;

	/**
	 * 宽度 / 背景宽度
	 */
	public float relativeWidth;

	/**
	 * 高度 / 背景高度
	 */
	public float relativeHeight;

	/**
	 * 旋转角度（弧度）
	 */
	public float rotate;

	/**
	 * 效果的值
	 */
	public String effectValue;
}
