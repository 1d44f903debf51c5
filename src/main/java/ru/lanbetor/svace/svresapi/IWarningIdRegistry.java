package ru.lanbetor.svace.svresapi;

/**
 * Реестр идентификаторов предупреждений,
 * которые вычисляются по его свойствам
 */
public interface IWarningIdRegistry {
	/**
	 * Зарегистрировать идентификатор для предупреждения,
	 * которые предварительно был предложен реестром
	 * @param warnId идентификатора предупреждения
	 */
	void register(long warnId);

	/**
	 * Получить идентификатор по свойствам предупреждения
	 * @param warnClass_  класс предупреждения
	 * @param file_       файл предупреждения
	 * @param line_       строка предупреждения
	 * @param col_        колонка предупреждения
	 * @return идентификатор предупреждения
	 */
	long get(String warnClass_, String file_, long line_, long col_);
}
