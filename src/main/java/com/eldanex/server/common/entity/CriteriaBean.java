/*
 * Collects a Hibernate session, an entity class, an optional alias and projection, and lists of
 * restrictions and orderings through chained calls, then builds a Criteria from them on demand.
 * The lists are kept after building, so each later createNewCriteria call returns a fresh Criteria
 * holding everything added so far.
 */
package com.eldanex.server.common.entity;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;

public class CriteriaBean {
    private Session session;
    private Class entity;
    private Projection projection;
    private List<Criterion> crList = new ArrayList<Criterion>();
    private List<Order> orders = new ArrayList<Order>();
    private String alias;

    /**
     * Passing a null alias gives the same result as the two-argument constructor.
     */
    public CriteriaBean(Session session, Class entity, String alias){
        this(session, entity);
        this.alias = alias;
    }

    public CriteriaBean(Session session, Class entity){
        this.session = session;
        this.entity = entity;
    }

    public CriteriaBean setProjection(Projection projection){
        this.projection = projection;
        return this;
    }

    public CriteriaBean add(Criterion criterion){
        this.crList.add(criterion);
        return this;
    }

    public CriteriaBean addOrder(Order order){
        this.orders.add(order);
        return this;
    }

    /**
     * Restrictions and orders are applied in the order they were added; a null projection leaves
     * the Criteria's default one.
     */
    public Criteria createNewCriteria(){
        Criteria criteria = alias == null ? session.createCriteria(entity): session.createCriteria(entity,alias );
        if(projection != null) criteria.setProjection(projection);
        if(!crList.isEmpty()){
            for(Criterion c: crList) criteria.add(c);
        }
        if(!orders.isEmpty()){
            for(Order o: orders) criteria.addOrder(o);
        }
        return criteria;
    }
}
