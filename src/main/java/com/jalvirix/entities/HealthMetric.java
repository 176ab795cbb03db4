package com.jalvirix.entities;

/**
 * 各项指标
 */
public class HealthMetric {

    public int typeCode;//类型代码
    public String typeName;//类型名称
    public int sortOrder;//顺序
    public double weight;//相对比重
    public int level;//等级
    public String note;//注释

}
