package com.ebay.kernel.pipeline.handler;

import com.ebay.kernel.exception.BaseRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * There can be two different location where handlers can be registered and used, shared handlers and targeted handlers. Shared handlers are shared among different targets. Therefore, shared
 * handlers are always processed before targeted handlers.
 */
public class HandlerManager<T extends IHandler>
{
	/**
	 * Shared Handlers
	 */
	protected final List<T> m_sharedHandlers = new ArrayList<T>(5);

	/**
	 * Targeted Handlers
	 */
	protected final Map<String, List<T>> m_targetedHandlers = new LinkedHashMap<String, List<T>>(5);

	/**
	 * Add a new handler into the list.
	 * @param handler	The new handler object.
	 * @return	The HandlerManager object.
	 */
	public HandlerManager<T> add( T handler )
	{
		// Rejects null and any handler already equal to one in the shared list.
		add(m_sharedHandlers, handler);
		return this;
	}

	/**
	 * Add multiple new handlers into the list.
	 * @param handlers	List of handlers to be added.
	 * @return	The HandlerManager object.
	 */
	public HandlerManager<T> addAll( List<T> handlers )
	{
		// Adds one at a time; if one fails, those before it stay added.
		addAll(m_sharedHandlers, handlers);
		return this;
	}

	public HandlerManager<T> insertBefore( T newHandler, HandlerId handlerId )
	{
		insertBefore(m_sharedHandlers, newHandler, handlerId);
		return this;
	}

	public HandlerManager<T> add( String targetId, T handler )
	{
		if (targetId == null)
		{
			throw new BaseRuntimeException("targetId is null");
		}

		List<T> list = m_targetedHandlers.get(targetId);

		if (list == null)
		{
			list = new ArrayList<T>(2);
			m_targetedHandlers.put(targetId, list);
		}

		add(list, handler);
		return this;
	}

	public HandlerManager<T> addAll( String targetId, List<T> handlers )
	{
		if (targetId == null)
		{
			throw new BaseRuntimeException("targetId is null");
		}

		List<T> list = m_targetedHandlers.get(targetId);

		if (list == null)
		{
			// The target's list is created before adding, so addAll with an empty list still
			// registers the target id.
			list = new ArrayList<T>(2);
			m_targetedHandlers.put(targetId, list);
		}
		addAll(list, handlers);

		return this;
	}

	public HandlerManager<T> insertBefore( String targetId, T newHandler, HandlerId handlerId )
	{
		if (targetId == null)
		{
			throw new BaseRuntimeException("targetId is null");
		}

		// An unknown target gives a null list, which is reported as "handlerId not found".
		insertBefore(m_targetedHandlers.get(targetId), newHandler, handlerId);
		return this;
	}

	public List<T> getHandlers()
	{
		if (m_sharedHandlers.isEmpty())
		{
			return Collections.emptyList();
		}

		// Read-only view; later adds show through it.
		return Collections.unmodifiableList(m_sharedHandlers);
	}

	public List<T> getHandlers( String targetId )
	{
		if (m_sharedHandlers.isEmpty() && m_targetedHandlers.isEmpty())
		{
			return Collections.emptyList();
		}
		else if (targetId == null)
		{
			return Collections.unmodifiableList(m_sharedHandlers);
		}
		else
		{
			// A fresh list on each call; the caller may change it without touching the registry.
			List<T> allList = new ArrayList<T>(2);

			//Append shared handlers first.
			if (m_sharedHandlers.size() > 0)
			{
				allList.addAll(m_sharedHandlers);
			}

			// Append targeted handlers.
			List<T> targetList = m_targetedHandlers.get(targetId);
			if (targetList != null && targetList.size() > 0)
			{
				for (T h : targetList)
				{
					// A handler registered both shared and for this target appears once, in its
					// shared position.
					if (!allList.contains(h))
					{
						allList.add(h);
					}
				}
			}
			return allList;
		}
	}

	//Support for pipeline
	protected Set<String> getTargetedHandlerIds()
	{
		// Live key set in registration order; later changes to the manager show through it.
		return m_targetedHandlers.keySet();
	}

	//Private implementation methods below.
	private void add( List<T> list, T handler )
	{
		if (handler == null)
		{
			throw new BaseRuntimeException("handler is null");
		}
		else if (list.contains(handler))
		{
			throw new BaseRuntimeException("handler already exist: " + handler.getClass().getSimpleName());
		}
		else
		{
			list.add(handler);
		}
	}

	private void addAll( List<T> list, List<T> handlers )
	{
		if (handlers == null)
		{
			throw new BaseRuntimeException("handler is null");
		}
		else
		{
			for (T h : handlers)
			{
				add(list, h);
			}
		}
	}

	private void insertBefore( List<T> list, T newHandler, HandlerId handlerId )
	{
		if (newHandler == null)
		{
			throw new BaseRuntimeException("newHandler is null");
		}
		else if (handlerId == null)
		{
			throw new BaseRuntimeException("handlerId is null");
		}
		else if (list == null)
		{
			throw new BaseRuntimeException("handlerId not found");
		}
		else if (list.contains(newHandler))
		{
			throw new BaseRuntimeException("newHandler already in list");
		}
		else
		{
			for (int i = 0; i < list.size(); i++)
			{
				// Inserts before the first match only; null entries are skipped.
				if (list.get(i) != null && list.get(i).getId().equals(handlerId))
				{
					list.add(i, newHandler);
					return;
				}
			}
			throw new BaseRuntimeException("handlerId not found");
		}
	}
}
