package ru.lanbetor.svace.svresapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All fields are fixed except zRate, traces and userAttributes, which extend() fills; the setters
 * return modified copies.
 */
public class Warning {
	public static final String NO_FUNCTION_FUNCNAME = "--";
	
	private final long id;
	private final String warnClass;
	private final String tags;
	private final String messageTemplateId;
	private final String tool;
	private final String lang;
	private final int line;
	private final String file;
	private final String function;
	private final String msg;
	private final String status;
	private final String details;
	private final int flags;
	private final String comment;
	/**
	 * Not final: set only through extend().
	 */
	private double zRate = 0.0;
	
	private final List<RoleTraceInfo> traces = new ArrayList<RoleTraceInfo>();
	private final Map<String, String> userAttributes = new TreeMap<String, String>();

	public Warning(
		long id_,
		String warnClass_,
		String tags_,
		String messageTemplateId_,
		String tool_,
		String lang_,
		int line_,
		String file_,
		String function_,
		String msg_,
		String status_,
		String uniqueString_,
		int flags_,
		String comment_
	) {
		id = id_;
		warnClass = warnClass_;
		tags = tags_;
		messageTemplateId = messageTemplateId_;
		tool = tool_;
		lang = lang_;
		line = line_;
		file = file_;
		// Null or empty becomes "--", so getFunction() never returns null or empty.
		function = (function_ == null || function_.isEmpty()) ? NO_FUNCTION_FUNCNAME : function_;
		msg = msg_;
		status = status_;
		// The uniqueString_ argument is what getDetails() returns.
		details = uniqueString_;
		flags = flags_;
		comment = comment_;
	}

	/**
	 * Returns a new Warning and leaves this one unchanged; trace and attribute entries are copied
	 * into new containers, while RoleTraceInfo objects are shared.
	 */
	public Warning setStatus(String status_) {
		Warning res = new Warning(id, warnClass, tags, messageTemplateId, tool, lang,
		                          line, file, function, msg, status_, details, flags, comment);
		// Required after construction, otherwise the copy loses zRate, traces and attributes.
		res.extend(zRate, traces, userAttributes);
		return res;
	}

	public Warning setComment(String comment_) {
		Warning res = new Warning(id, warnClass, tags, messageTemplateId, tool, lang,
		                          line, file, function, msg, status, details, flags, comment_);
		res.extend(zRate, traces, userAttributes);
		return res;
	}

	public Warning setId(long id_) {
		Warning res = new Warning(id_, warnClass, tags, messageTemplateId, tool, lang,
		                          line, file, function, msg, status, details, flags, comment);
		res.extend(zRate, traces, userAttributes);
		return res;
	}

	public Warning setMTI(String mti) {
		Warning res = new Warning(id, warnClass, tags, mti, tool, lang,
		                          line, file, function, msg, status, details, flags, comment);
		res.extend(zRate, traces, userAttributes);
		return res;
	}
	
	
	/**
	 * @return идентификатор предупреждения
	 */
	public long getId() { return id; }
	
	
	/**
	 * @return класс предупрежения
	 */
	public String getWarnClass() { return warnClass; }
	
	
	/**
	 * Набор тэгов, описывающих предупреждение
	 * @return строку с тэгами
	 */
	public String getTags() { return tags; }
	
	
	/**
	 * Номер строки исходного кода, к которой относится предупреждение
	 * @return номер строки
	 */
	public int getLine() { return line; }
	
	
	/**
	 * Путь до файла, к которому относится предупреждение
	 * @return путь до файла
	 */
	public String getFile() { return file; }
	
	
	/**
	 * Имя функции в которой находится предупреждение
	 * @return непустое название функции или константу {@link Warning#NO_FUNCTION_FUNCNAME}
	 */
	public String getFunction() { return function; }
	
	
	/**
	 * Сообщение с объяснением причины появления предупреждения
	 */
	public String getMsg() { return msg; }
	
	
	/**
	 * @return Идентификатор шаблона сообщения
	 */
	public String getMessageTemplateId() { return messageTemplateId; }
	
	
	/**
	 * @return наименование инструмента обнаружения
	 */
	public String getTool() { return tool; }
	
	
	/**
	 * Специфичный инструменту статус предупреждения
	 * @return строка со статусом
	 */
	public String getStatus() { return status; }
	
	
	/**
	 * @return дополнительная информация о предупреждении
	 */
	public String getDetails() { return details; }
	
	
	/**
	 * @return текстовый язык программирования, по которому
	 *         построено это предупреждение
	 */
	public String getLang() { return lang; }
	
	
	/**
	 * @return комментарий к предупреждению
	 */
	public String getComment() { return comment; }
	
	
	/**
	 * @return значение zRate предупреждения
	 */
	public double getZRate() { return zRate; }
	
	
	/**
	 * @return список трасс для данного предупреждения
	 */
	public List<RoleTraceInfo> getTraces() { return traces; }
	
	
	public int getFlags() { return flags; }
	
	
	/**
	 * @return пользовательские атрибуты предупреждения
	 */
	public Map<String, String> getUserAttributes() { return userAttributes; }

	/**
	 * Meant for a fresh warning only; the asserts catch a second call just under -ea, otherwise
	 * traces and attributes accumulate and zRate is overwritten.
	 */
	public void extend(
		double zRate_,
		List<RoleTraceInfo> traces_,
		Map<String,String> userAttributes_
	) {
		assert(traces.isEmpty());
		assert(userAttributes.isEmpty());
		zRate = zRate_;
		traces.addAll(traces_);
		userAttributes.putAll(userAttributes_);
	}
}
