package com.norvanix.sfu.stats;

/**
 * Общий маркерный интерфейс для всех статистик по трекам
 */
public interface ITrackStats
{
}
