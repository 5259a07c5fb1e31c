package com.melrinia.autoclient.importer;

/**
 * Описание документа
 */
public class KeyConfig {
    /** Идентификатор документа */
    protected String id;
    /** Тип документа */
    protected String type;
    /** Наименование документа */
    protected String name;

    /**
     * Содержимое документа
     * <p>
     *     Заполняется, если сервер вернул текст документа; по нему считается подпись
     */
    protected String content;
    /**
     * Параметры поиска документа из файла верификации
     */
    protected String filter;
    /**
     * Признак того, что документ сохранён как черновик
     */
    protected boolean draft;

    /**
     * Also true for empty content. Only null means the document came without content.
     */
    public boolean hasContent() {
        return this.content != null;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getFilter() {
        return filter;
    }
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isDraft() {
        return draft;
    }
    public void setDraft(boolean draft) {
        this.draft = draft;
    }
}
