-- Search operators (metadata/search helper): the relational operators that SearchConstants names, per data
-- type, as the database search plug-in fills them in (DatabaseSearchPluginHelper.populateSqlExpression):
-- #COLUMN# becomes the table alias and column, a space-separated word holding #VALUE# (or
-- #BETWEEN_FROM_VALUE#, #BETWEEN_TO_VALUE#) becomes one bound value (the word with the value in place),
-- #DATEFMT# the COMMON.SERVER.DB_DISPLAY_DATE_FMT setting. EXPECTED_VALUE_COUNT is the number of values
-- the operator takes.
INSERT INTO SEARCH_OPERATORS (ID, NAME, SQL_EXPRESSION, DATATYPE, EXPECTED_VALUE_COUNT, DISPLAY_SEQUENCE) VALUES
    ('ELDANEX.OPERATOR.CHAR.IS', 'is', '#COLUMN# = #VALUE#', 'CHAR', 1, 1),
    ('ELDANEX.OPERATOR.CHAR.IS NOT', 'is not', '#COLUMN# <> #VALUE#', 'CHAR', 1, 2),
    ('ELDANEX.OPERATOR.CHAR.CONTAINS', 'contains', 'UPPER(#COLUMN#) LIKE UPPER( %#VALUE#% )', 'CHAR', 1, 3),
    ('ELDANEX.OPERATOR.CHAR.DOES NOT CONTAIN', 'does not contain', 'UPPER(#COLUMN#) NOT LIKE UPPER( %#VALUE#% )', 'CHAR', 1, 4),
    ('ELDANEX.OPERATOR.CHAR.IS NOT LIKE', 'is not like', '#COLUMN# NOT LIKE #VALUE#', 'CHAR', 1, 5),
    ('ELDANEX.OPERATOR.CHAR.IS EMPTY', 'is empty', '#COLUMN# IS NULL', 'CHAR', 0, 6),
    ('ELDANEX.OPERATOR.CHAR.IS NOT EMPTY', 'is not empty', '#COLUMN# IS NOT NULL', 'CHAR', 0, 7),
    ('ELDANEX.OPERATOR.DATE.IS', 'is', 'CAST(#COLUMN# AS DATE) = TO_DATE( #VALUE# , ''#DATEFMT#'')', 'DATE', 1, 1),
    ('ELDANEX.OPERATOR.DATE.IS BETWEEN', 'is between', 'CAST(#COLUMN# AS DATE) BETWEEN TO_DATE( #BETWEEN_FROM_VALUE# , ''#DATEFMT#'') AND TO_DATE( #BETWEEN_TO_VALUE# , ''#DATEFMT#'')', 'DATE', 2, 2),
    ('ELDANEX.OPERATOR.DATE.IS TODAY', 'is today', 'CAST(#COLUMN# AS DATE) = CURRENT_DATE', 'DATE', 0, 3),
    ('ELDANEX.OPERATOR.NUMBER.IS', 'is', '#COLUMN# = #VALUE#', 'NUMBER', 1, 1),
    ('ELDANEX.OPERATOR.NUMBER.IS NOT', 'is not', '#COLUMN# <> #VALUE#', 'NUMBER', 1, 2),
    ('ELDANEX.OPERATOR.NUMBER.IS AT LEAST', 'is at least', '#COLUMN# >= #VALUE#', 'NUMBER', 1, 3),
    ('ELDANEX.OPERATOR.NUMBER.IS BETWEEN', 'is between', '#COLUMN# BETWEEN #BETWEEN_FROM_VALUE# AND #BETWEEN_TO_VALUE#', 'NUMBER', 2, 4),
    ('ELDANEX.OPERATOR.NUMBER.IS EMPTY', 'is empty', '#COLUMN# IS NULL', 'NUMBER', 0, 5)
    ON CONFLICT DO NOTHING;
