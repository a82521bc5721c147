package ru.gartador.data;

/**
 * Интерфейс для объектов, которые могут иметь иконку.
 */
public interface ILogoObject {
	/**
	 * @return ссылка на полноразмерное изображение логотипа
	 */
	public String getImagelinkFull();
}
