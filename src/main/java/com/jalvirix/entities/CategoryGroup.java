/*
 * Groups lab test sections under one category name with a total price, and is Serializable so it
 * can travel whole.
 */
package com.jalvirix.entities;

import java.io.Serializable;
import java.util.List;

/**
 * 检验项目分组
 */
public class CategoryGroup implements Serializable {
    public String name;//项目分类名称(如血常规等)
    public Double price;//项目分类总价格
    public List<ListGroup> sections;//检验项目列表
}
