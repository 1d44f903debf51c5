package ru.lanbetor.svace.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.location.SourceOnlyLocation;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.trace.AttributeTrace;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.trace.TraceNode;
import ru.lanbetor.svace.warning.AutofixInfo;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.Lang;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningClass;
import ru.lanbetor.svace.warning.WarningRecord;
import ru.lanbetor.svace.warning.WarningTags;

/**
 *
 * Конвертер предупреждений
 *
 */
public abstract class WarningsTransformer {
    /**
     * Per-instance, not serialized; keyed by input path and also holds null results.
     */
    private final transient Map<String, String> cache = new HashMap<>();


    /**
     * Возвращает новый объект WarningRecord, созданный на основе
     * предупреждений, полученных для полного слайса (with full analysis mode).
     *
     * Конвертирует все пути к файлам и восстанавливает информацию, зависящую от инструмента,
     * в котором произошли предупреждения,
     * в соответствии с методом convert(String file)
     *
     *
     * @param fromFullAnalysis предупреждение, полученное для полного слайса
     * @return новое предупреждение на основании старого
     */
    public WarningRecord convert(WarningRecord fromFullAnalysis) {
        // Keeps the tool and language of the source warning.
        return convertImpl(fromFullAnalysis, fromFullAnalysis.getTool(), fromFullAnalysis.getLang());
    }

    /**
     * Возвращает новый объект WarningRecord, создающийся при TagsJavac анализе
     *
     * Конвертирует все пути к файлам и восстанавливает информацию,
     * в соответствии с методом convert(String file)
     *
     *
     * @param fromFullAnalysis предупреждение, полученное для полного слайса
     * @return новое предупреждение на основании старого
     */
    public WarningRecord convertTagsJavac(WarningRecord fromFullAnalysis) {
        // The source warning's tool and language are replaced with TagsJavac and Java.
        return convertImpl(fromFullAnalysis, DetectionTool.TagsJavac.printableName(), Lang.Java.name());
    }

    /**
     * Возвращает новый объект WarningRecord, созданный на основе
     * предупреждений, полученных для полного слайса (with full analysis mode),
     * с заданными инструментом и языком.
     *
     * Конвертирует все пути к файлам
     * в соответствии с методом convert(String file)
     *
     *
     * @param fromFullAnalysis предупреждение, полученное для полного слайса
     * @return новое предупреждение на основании старого
     */
    private WarningRecord convertImpl(WarningRecord fromFullAnalysis, String tool, String lang) {
        WarningClass wClass = fromFullAnalysis.getWarningClass();
        String fName = fromFullAnalysis.getFunctionName();
        String modName = fromFullAnalysis.getModuleName();
        AutofixInfo autofixInfo = fromFullAnalysis.getAutofixInfo();
        String msg = fromFullAnalysis.getMessage();
        String details = fromFullAnalysis.getDetails();
        WarningTags tags = fromFullAnalysis.getTags();

        EvalWarningStatus warningUserType = fromFullAnalysis.getEvalWarningStatus();
        boolean isNewIssue = fromFullAnalysis.isNewIssue();

        // Every location and every node of its trace gets its path converted; the other fields are
        // copied over.
        List<RoleLocationPair> origins = convert(fromFullAnalysis.getAllLocations());

        WarningRecord converted = WarningRecord.create(
            wClass, tags, fName, modName, msg, fromFullAnalysis.getMsgTemplateId(), tool, lang, details, warningUserType, origins, isNewIssue);
        // zRate and autofix info are not parameters of create, so they are set afterwards.
        converted.setZRate(fromFullAnalysis.getZRate());
        converted.setAutofixInfo(autofixInfo);
        return converted;
    }

    private List<RoleLocationPair> convert(List<RoleLocationPair> fromFullAnalysis) {
        List<RoleLocationPair> result = new ArrayList<RoleLocationPair>(fromFullAnalysis.size());
        for (RoleLocationPair fromFull : fromFullAnalysis) {
            result.add(convert(fromFull));
        }
        return result;
    }

    private RoleLocationPair convert(RoleLocationPair fromFull) {
        IAttributeTrace trace = convert(fromFull.getTrace());
        return RoleLocationPair.create(fromFull.getRole(), trace);
    }

    /**
     * Rebuilds the chain from its oldest end: the node with no predecessor becomes a TraceNode,
     * and each newer node wraps its converted predecessor. Recursion depth equals the chain
     * length.
     */
    private IAttributeTrace convert(IAttributeTrace trace) {
        if (trace == null) {
            return null;
        }
        IAttributeTrace child = convert(trace.getPrevious());
        SourceLocation loc = convert(trace.getLocation());
        if (child == null) {
            return TraceNode.createTrace(loc, trace.getInfo());
        } else {
            return AttributeTrace.create(loc, trace.getInfo(), child);
        }
    }



    /**
     * Конвертирует из формата основного отчёта в формат, используемый в данном процессе анализа.
     * Необходимо переопределить в реализации.
     *
     * @param file файл с абсолютным путём, либо файл относительно слайса, или null
     * @return файл из основного отчёта относительно корня исходников, или null
     */
    public abstract String convert(String file);

    /**
     * Конвертирует местоположение из формата основного отчёта в формат, используемый в данном процессе анализа.
     * Путь к файлу конвертируется с помощью {@link #convert(String)}, результаты кешируются.
     * @param full местоположение из основного отчёта
     * @return новое местоположение с конвертированным путём к файлу
     */
    public SourceLocation convert(SourceLocation full) {
        String file = full.getSourceFile();
        return SourceOnlyLocation.createFor(convertAndCache(file), full.getSourceLine(), full.getSourceCol(), full.isSpecification());
    }

    private String convertAndCache(String file) {
        // get alone cannot tell a cached null from a missing key; containsKey does, so convert
        // runs once per distinct path even when it returns null.
        String result = cache.get(file); // важно: это не @NotNull Map, используем значения как есть - null тоже допустим
        if (!cache.containsKey(file)) {
            result = convert(file);
            cache.put(file, result);
        }
        return result;
    }
}
